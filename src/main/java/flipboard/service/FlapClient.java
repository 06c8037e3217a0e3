/*
 * Wraps the Retrofit FlapNetwork API, built on the shared OkHttp client and rebuilt whenever the
 * base-URL preference changes. Some methods return Observables and turn refused answers into
 * errors; requestInviteLink and setItemLiked also switch delivery to the main thread. The callback
 * methods go through deliver or deliverUser, which subscribe on the IO scheduler and call the
 * ResultCallback on that IO thread. The inner request classes call the enclosing client's
 * getClient, so they are created from a FlapClient instance. Success is read from the success flag
 * that each answer shape carries.
 */
package flipboard.service;

import android.os.Bundle;
import android.util.Pair;

import java.util.Map;

import flipboard.activities.ArticleHost;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.util.SocialHelper;
import okhttp3.HttpUrl;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Client of the content API. The base URL is the preference "flap_base_url".
 */
public class FlapClient {

    /**
     * Used when the preference is absent; getBaseUrl appends a trailing slash if one is missing.
     */
    public static final String DEFAULT_BASE_URL = "http://cdn.magazine.example/";

    /**
     * For deliver, deliverUser and UpdateAccountRequest, both methods run on an IO thread.
     * onFailure receives null for transport errors and for refusals that carry no message.
     */
    public interface ResultCallback {
        void onSuccess(Object result);

        void onFailure(String message);
    }

    private final FlipboardManager manager;
    /**
     * The URL the current client was built with; getClient compares it with the preference to
     * decide whether to rebuild.
     */
    private String baseUrl;
    private FlapNetwork client;

    FlapClient(FlipboardManager manager) {
        this.manager = manager;
    }

    public synchronized String getBaseUrl() {
        String url = manager.getSharedPreferences().getString("flap_base_url", DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /** The Retrofit API; rebuilt when the "flap_base_url" preference changes. */
    public synchronized FlapNetwork getClient() {
        String url = getBaseUrl();
        // Rebuilds on the first call and after a preference change. A FlapNetwork already handed
        // out keeps pointing at its old host.
        if (client == null || !url.equals(baseUrl)) {
            baseUrl = url;
            client = new Retrofit.Builder()
                    .baseUrl(HttpUrl.get(url))
                    .client(manager.getNetworkManager().getOkHttpClient())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(FlapNetwork.class);
        }
        return client;
    }

    public Observable<FlapNetwork.BoardsResponse> getBoards(Section section) {
        // The section's own boardId wins; otherwise the one in its meta is used.
        return getClient().getBoard(section.boardId != null ? section.boardId : section.meta.boardId);
    }

    /** Emits (subject, the bare invite link when includeLink is set, else the server's body) for the magazine's invite e-mail. */
    public Observable<Pair<String, String>> requestInviteLink(ArticleHost host, String sectionRemoteId, final String title, String imageUrl,
                                                             final boolean includeLink) {
        return getClient().inviteLink(sectionRemoteId, title, imageUrl)
                .subscribeOn(Schedulers.io())
                .map(response -> {
                    // A refusal becomes onError on the main thread. With includeLink false the
                    // second value is the server's body, which may be null.
                    if (!response.success || response.link == null) {
                        throw new IllegalStateException("no invite link for " + sectionRemoteId);
                    }
                    String subject = response.subject != null ? response.subject : title;
                    return new Pair<>(subject, includeLink ? response.link : response.body);
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** Likes or unlikes; the like state of both items follows a successful answer, a refused one is an error. */
    public Observable<Map<String, Object>> setItemLiked(final FeedItem item, final FeedItem itemForLikes, Section section, String socialId,
                                                        final boolean liked, String navFrom) {
        // When the like is to be shared on Facebook, implicitShare is "facebook"; otherwise it is
        // null and left out of the query.
        boolean share = SocialHelper.sharesLikeOnFacebook(manager.getAccountStore(), item.getPrimaryItem(), section);
        return getClient().like(socialId, section.meta.remoteid, liked, navFrom, share ? "facebook" : null)
                .subscribeOn(Schedulers.io())
                .map(result -> {
                    if (!isSuccess(result)) {
                        throw new IllegalStateException(errorMessage(result));
                    }
                    // Both flags are set on the IO thread before delivery moves to the main
                    // thread. A refused or failed call leaves them unchanged.
                    itemForLikes.setLiked(liked);
                    item.getPrimaryItem().setLiked(liked);
                    return result;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<FlipboardBaseResponse> flagComment(Section section, FeedItem item, String commentId, String reason) {
        return getClient().flagCommentRequest(commentId, item.getSocialId(), section.meta.remoteid, reason);
    }

    /** Makes the item the magazine's cover on the server. */
    public void promoteToCover(Section section, FeedItem item, ResultCallback callback) {
        deliver(getClient().promoteToCover(section.meta.remoteid, item.getSocialId()), callback);
    }

    /** Removes the item from the magazine on the server. */
    public void removeFromMagazine(Section section, FeedItem item, ResultCallback callback) {
        deliver(getClient().removeFromMagazine(section.meta.remoteid, item.getSocialId()), callback);
    }

    /** Signs in to a service; on success the account store takes over the user the server sends. */
    public void login(String service, String username, String password, ResultCallback callback) {
        deliverUser(getClient().login(service, username, password), callback);
    }

    /** Creates the app account; on success the account store takes over the new user. */
    public void createAccount(String email, String username, String password, ResultCallback callback) {
        deliverUser(getClient().createAccount(email, username, password), callback);
    }

    /** Posts a status to the service, optionally about a referenced item or link, in a section. */
    public void compose(String serviceId, String text, String sectionId, String reference, String link, ResultCallback callback) {
        deliver(getClient().compose(serviceId, text, sectionId, reference, link), callback);
    }

    private void deliverUser(Observable<FlapNetwork.UserData> call, final ResultCallback callback) {
        // The user is merged into the account store before onSuccess, so the callback already sees
        // the new account state.
        call.subscribeOn(Schedulers.io()).subscribe(user -> {
            if (user.success) {
                manager.getAccountStore().merge(user);
                callback.onSuccess(user);
            } else {
                callback.onFailure(user.errormessage);
            }
        }, error -> callback.onFailure(null));
    }

    static boolean isSuccess(Map<String, Object> result) {
        // A missing, null or non-Boolean "success" counts as failure, e.g. the string "true".
        return result != null && Boolean.TRUE.equals(result.get("success"));
    }

    static String errorMessage(Map<String, Object> result) {
        Object message = result != null ? result.get("errormessage") : null;
        return message != null ? message.toString() : null;
    }

    /**
     * errormessage is tried first, then result.message, e.g. {success:false,
     * result:{"message":"Name taken"}} gives "Name taken". Anything else gives null.
     */
    static String errorMessage(FlapObjectResult result) {
        if (result.errormessage != null) {
            return result.errormessage;
        }
        if (result.result instanceof Map) {
            Object message = ((Map<?, ?>) result.result).get("message");
            if (message != null) {
                return message.toString();
            }
        }
        return null;
    }

    /** Runs the call off the main thread and reports success (the answer) or failure (the server's message or null). */
    static void deliver(Observable<FlapObjectResult> call, final ResultCallback callback) {
        // Refusals go to onFailure with the extracted message; transport or parse errors go to
        // onFailure(null).
        call.subscribeOn(Schedulers.io()).subscribe(result -> {
            if (result.success) {
                callback.onSuccess(result);
            } else {
                callback.onFailure(errorMessage(result));
            }
        }, error -> callback.onFailure(null));
    }

    public class LikeRequest {
        private final AccountStore store;
        private final FeedItem item;

        public LikeRequest(AccountStore store, FeedItem item) {
            this.store = store;
            this.item = item;
        }

        public void send(boolean like, Bundle extras, final UiCallback<Map<String, Object>> callback) {
            // Prefers the item's social activity id over its social id.
            String socialId = item.getFlipboardSocialActivityId() != null ? item.getFlipboardSocialActivityId() : item.getSocialId();
            // Without extras, or without the key, the value is null and Retrofit omits the
            // parameter.
            String implicitShare = extras != null ? extras.getString("implicitShare") : null;
            getClient().like(socialId, item.getSectionID(), like, null, implicitShare)
                    .subscribeOn(Schedulers.io())
                    .subscribe(result -> {
                        if (isSuccess(result)) {
                            callback.deliverSuccess(result);
                        } else {
                            callback.deliverFailure(errorMessage(result));
                        }
                    }, error -> callback.deliverError(error.getMessage(), "network"));
        }
    }

    public class ShareRequest {
        private final AccountStore store;
        private final FeedItem item;

        public ShareRequest(AccountStore store, FeedItem item) {
            this.store = store;
            this.item = item;
        }

        public void send(ResultCallback callback) {
            deliver(getClient().share(item.getSocialId(), item.getService()), callback);
        }
    }

    public class ReadLaterRequest {
        private final AccountStore store;

        public ReadLaterRequest(AccountStore store) {
            this.store = store;
        }

        public void send(String serviceId, FeedItem item, ResultCallback callback) {
            deliver(getClient().readLater(serviceId, item.getSocialId(), item.getSourceURL()), callback);
        }
    }

    public class UpdateAccountRequest {
        public ResultCallback callback;
        public String name;
        public String imageUrl;
        public String description;
        public String username;
        private final AccountStore store;

        public UpdateAccountRequest(AccountStore store) {
            this.store = store;
        }

        /** Sends the profile; on success the stored account gets the new values. */
        public void start() {
            // Set before sending and cleared in both the success and the error handler, so
            // isUpdateBlocked is true only while the request is in flight.
            manager.updateBlocked = true;
            getClient().updateAccount(name, username, description, imageUrl)
                    .subscribeOn(Schedulers.io())
                    .subscribe(result -> {
                        manager.updateBlocked = false;
                        if (result.success) {
                            // The local "flipboard" account is updated and saved only if it
                            // exists; onSuccess is called either way.
                            Account account = store.getAccount("flipboard");
                            if (account != null) {
                                account.userInfo.setName(name);
                                account.userInfo.setScreenname(username);
                                account.userInfo.setDescription(description);
                                account.userInfo.setProfileImageUrl(imageUrl);
                                store.save();
                            }
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(errorMessage(result));
                        }
                    }, error -> {
                        manager.updateBlocked = false;
                        callback.onFailure(null);
                    });
        }
    }
}
