package flipboard.service;

import java.util.List;
import java.util.Map;

import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultCategory;
import flipboard.model.SidebarGroup;
import flipboard.model.TopicInfo;
import flipboard.model.UserInfo;
import flipboard.model.UserState;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The content API. Paths are relative to the pref "flap_base_url". Every answer is JSON; the shape is
 * the return type (Gson, field names as written).
 */
public interface FlapNetwork {

    // GET v1/sections/feed?section=ID&limit=N[&pageKey=K] -> SectionFeed {success, meta: SectionMeta, items: [FeedItem], pageKey, endOfFeed}
    //   (pageKey null = no further page; success:false with action:"relogin" asks the user to log in again)
    @GET("v1/sections/feed")
    Observable<SectionFeed> sectionFeed(@Query("section") String sectionId, @Query("limit") int limit, @Query("pageKey") String pageKey);

    // GET v1/sections/sidebar?section=ID -> [SidebarGroup] (a JSON array)
    @GET("v1/sections/sidebar")
    Observable<List<SidebarGroup>> sidebarGroups(@Query("section") String sectionId);

    // GET v1/boards?boardId=ID -> BoardsResponse {results: [{subsections: [TopicInfo], rootTopic: TopicInfo, version}]}
    @GET("v1/boards")
    Observable<BoardsResponse> getBoard(@Query("boardId") String boardId);

    // GET v1/boards/customize?topic=ID -> BoardsResponse (results[0].subsections = suggested topics, with preselect)
    @GET("v1/boards/customize")
    Observable<BoardsResponse> customizeBoard(@Query("topic") String rootTopicId);

    // POST v1/boards/update?boardId=ID&add=..&add=..&remove=..&version=N -> BoardsResponse (the board after the change)
    @POST("v1/boards/update")
    Observable<BoardsResponse> updateBoardAddAndRemoveSections(@Query("boardId") String boardId, @Query("add") List<String> addedIds,
                                                               @Query("remove") List<String> removedIds, @Query("version") int version);

    // GET v1/magazines/contributors?section=ID -> ContributorsResponse {success, contributors: [FeedItem]}
    @GET("v1/magazines/contributors")
    Observable<ContributorsResponse> magazineContributors(@Query("section") String magazineRemoteId);

    // GET v1/magazines/invite?section=ID&title=T&imageUrl=U -> InviteLinkResponse {success, link, subject, body}
    @GET("v1/magazines/invite")
    Observable<InviteLinkResponse> inviteLink(@Query("section") String sectionId, @Query("title") String title, @Query("imageUrl") String imageUrl);

    // POST v1/social/comments?oid=ID&text=T[&parent=ID], body: [MentionLink] -> FlapObjectResult {success, result}
    @POST("v1/social/comments")
    Observable<FlapObjectResult> comment(@Query("oid") String socialId, @Query("text") String text, @Body List<MentionLink> mentions,
                                         @Query("parent") String parentCommentId);

    // POST v1/social/comments/vote?commentid=ID&vote=V -> FlipboardBaseResponse {success}
    @POST("v1/social/comments/vote")
    Observable<FlipboardBaseResponse> voteComment(@Query("commentid") String commentId, @Query("vote") String vote);

    // POST v1/social/comments/flag?commentid=ID&oid=ID&section=ID&reason=R -> FlipboardBaseResponse {success}
    @POST("v1/social/comments/flag")
    Observable<FlipboardBaseResponse> flagCommentRequest(@Query("commentid") String commentId, @Query("oid") String socialId,
                                                         @Query("section") String sectionId, @Query("reason") String reason);

    // GET v1/social/activity?oid=ID&oid=ID -> CommentaryResult {profileMetrics: [Metric], commentary: [Commentary], commentCount, likeCount, shareCount}
    @GET("v1/social/activity")
    Observable<CommentaryResult> itemActivity(@Query("oid") List<String> itemIds);

    // POST v1/social/like?oid=ID&section=ID&liked=true|false[&navFrom=X][&implicitShare=facebook] -> {success: bool, ...} (a JSON object)
    @POST("v1/social/like")
    Observable<Map<String, Object>> like(@Query("oid") String socialId, @Query("section") String sectionId, @Query("liked") boolean liked,
                                         @Query("navFrom") String navFrom, @Query("implicitShare") String implicitShare);

    // POST v1/social/share?oid=ID&service=S -> FlapObjectResult {success, result}
    @POST("v1/social/share")
    Observable<FlapObjectResult> share(@Query("oid") String socialId, @Query("service") String service);

    // POST v1/social/readlater?service=S&oid=ID&url=U -> FlapObjectResult {success, result}
    @POST("v1/social/readlater")
    Observable<FlapObjectResult> readLater(@Query("service") String service, @Query("oid") String socialId, @Query("url") String url);

    // POST v1/social/block?userid=ID&userid=ID&service=S -> FlipboardBaseResponse {success}
    @POST("v1/social/block")
    Observable<FlipboardBaseResponse> block(@Query("userid") List<String> userIds, @Query("service") String service);

    // POST v1/social/unblock?userid=ID&service=S -> FlipboardBaseResponse {success}
    @POST("v1/social/unblock")
    Observable<FlipboardBaseResponse> unblock(@Query("userid") List<String> userIds, @Query("service") String service);

    // POST v1/social/flag/magazine?section=ID&reason=R -> FlipboardBaseResponse {success}
    @POST("v1/social/flag/magazine")
    Observable<FlipboardBaseResponse> flagMagazine(@Query("section") String sectionId, @Query("reason") String reason);

    // POST v1/social/flag/item?oid=ID&section=ID&url=U&reason=R -> FlipboardBaseResponse {success}
    @POST("v1/social/flag/item")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String socialId, @Query("section") String sectionId,
                                               @Query("url") String sourceUrl, @Query("reason") String reason);

    // POST v1/social/flag/user?userid=ID&section=ID -> FlipboardBaseResponse {success}
    @POST("v1/social/flag/user")
    Observable<FlipboardBaseResponse> flagUser(@Query("userid") String userId, @Query("section") String sectionId);

    // POST v1/users/privacy?private=true|false -> UserInfo {success, privateProfile}
    @POST("v1/users/privacy")
    Observable<UserInfo> updateUserProfilePrivacy(@Query("private") boolean isPrivate);

    // POST v1/users/profile?name=N&screenname=S&description=D&imageUrl=U -> FlapObjectResult {success, result}
    //   (success:false with result {"message": "..."} is shown to the user)
    @POST("v1/users/profile")
    Observable<FlapObjectResult> updateAccount(@Query("name") String name, @Query("screenname") String username,
                                               @Query("description") String description, @Query("imageUrl") String imageUrl);

    // POST v1/users/avatar (body: the image bytes) -> FlapObjectResult {success, result: {"url": "..."}} (the stored image's URL)
    @POST("v1/users/avatar")
    Observable<FlapObjectResult> uploadAvatar(@Body okhttp3.RequestBody image);

    // POST v1/users/login (form: service, username, password) -> UserData (success:false + errormessage when refused)
    @FormUrlEncoded
    @POST("v1/users/login")
    Observable<UserData> login(@Field("service") String service, @Field("username") String username, @Field("password") String password);

    // POST v1/users/create (form: email, username, password) -> UserData (success:false + errormessage when refused)
    @FormUrlEncoded
    @POST("v1/users/create")
    Observable<UserData> createAccount(@Field("email") String email, @Field("username") String username, @Field("password") String password);

    // GET v1/users/me -> UserData {success, userId, privateProfile, errormessage, accounts: [{service, readLater,
    //   userInfo: UserInfo {userid, screenname, name, description, profileImageUrl, cookies}}], sections: [SectionMeta] (followed), magazines: [Magazine], state: UserStateData}
    @GET("v1/users/me")
    Observable<UserData> currentUser();

    // POST v1/users/state, body: UserStateData {mutedAuthors: [UserState.MutedAuthor], mutedDomains: [String],
    //   hiddenUrls: [String]} -> UserStateData (the state the server now keeps)
    @POST("v1/users/state")
    Observable<UserStateData> syncUserState(@Body UserStateData state);

    // POST v1/users/services/logout?service=S -> FlipboardBaseResponse {success}
    @POST("v1/users/services/logout")
    Observable<FlipboardBaseResponse> logoutService(@Query("service") String service);

    // GET v1/search?q=QUERY -> [SearchResultCategory] (a JSON array: {searchResultItems: [{remoteid, title}]})
    @GET("v1/search")
    Observable<List<SearchResultCategory>> search(@Query("q") String query);

    // POST v1/social/compose?service=S&text=T[&section=ID][&reference=R][&url=U] -> FlapObjectResult {success, result}
    @POST("v1/social/compose")
    Observable<FlapObjectResult> compose(@Query("service") String service, @Query("text") String text, @Query("section") String sectionId,
                                         @Query("reference") String reference, @Query("url") String url);

    // POST v1/magazines/flip?magazine=ID&url=U[&oid=ITEM_ID][&section=ID][&navFrom=X] -> FlipboardBaseResponse {success}
    @POST("v1/magazines/flip")
    Observable<FlipboardBaseResponse> flipItem(@Query("magazine") String magazineId, @Query("url") String sourceUrl,
                                               @Query("oid") String itemId, @Query("section") String sectionId, @Query("navFrom") String navFrom);

    // POST v1/magazines/cover?section=ID&oid=ID -> FlapObjectResult {success, result}
    @POST("v1/magazines/cover")
    Observable<FlapObjectResult> promoteToCover(@Query("section") String sectionId, @Query("oid") String socialId);

    // POST v1/magazines/remove?section=ID&oid=ID -> FlapObjectResult {success, result}
    @POST("v1/magazines/remove")
    Observable<FlapObjectResult> removeFromMagazine(@Query("section") String sectionId, @Query("oid") String socialId);

    class SectionFeed {
        public boolean success = true;
        public String action;
        public SectionMeta meta;
        public List<FeedItem> items;
        public String pageKey;
        public boolean endOfFeed;
    }

    class BoardsResponse {
        public List<TopicGroup> results;
    }

    class TopicGroup {
        public List<TopicInfo> subsections;
        public TopicInfo rootTopic;
        public int version;
    }

    class ContributorsResponse {
        public boolean success;
        public List<FeedItem> contributors;
    }

    class InviteLinkResponse {
        public boolean success;
        public String link;
        public String subject;
        public String body;
    }

    class UserData {
        public boolean success;
        public String errormessage;
        public String userId;
        public boolean privateProfile;
        public List<Account> accounts;
        public List<SectionMeta> sections;
        public List<Magazine> magazines;
        public UserStateData state;
    }

    class UserStateData {
        public List<UserState.MutedAuthor> mutedAuthors;
        public List<String> mutedDomains;
        public List<String> hiddenUrls;
    }
}
