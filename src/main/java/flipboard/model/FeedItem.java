/*
 * Models one feed entry parsed from JSON; a single class covers every kind of item, and the type
 * string decides which is-methods answer true. Items nest, since refersTo, mainItem and items
 * point to other FeedItems, and image and section-link lookups walk that graph. Transient fields
 * hold client-only state that Gson skips: cached HTML-stripped text, the last activity fetch time,
 * the attached ad holder and the commentary observers. setCommentary stamps the fetch time and
 * notifies observers, and shouldFetchActivity reads the same stamp to throttle refetches.
 */
package flipboard.model;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import flipboard.service.AdManager;

/**
 * One item of a feed: a post, status, image, video, album, section link, notification, or an ad wrapper.
 */
public class FeedItem {

    public static final String TYPE_NATIVE_AD = "nativeAdContainer";
    private static final String SERVICE_FLIPBOARD = "flipboard";
    private static final String SERVICE_GOOGLE_READER = "googlereader";
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300,000.
     */
    private static final long ACTIVITY_REFRESH_INTERVAL = 5 * 60 * 1000L;

    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    private String id;
    private String type;
    private String service;
    private String contentService;
    private String socialId;
    private String flipboardSocialId;
    private String sectionID;
    private String partnerID;
    private String title;
    private String text;
    private String excerptText;
    private String caption;
    private String description;
    private String language;
    private long dateCreated;
    private String sourceURL;
    private List<String> urls;
    private String sourceDomain;
    private String sourceMagazineURL;
    private String actionURL;
    private String notificationType;
    private String authorDisplayName;
    private String authorUsername;
    private String authorID;
    private Image authorImage;
    private List<FeedSectionLink> sectionLinks;
    private List<FeedSectionLink> relatedTopics = new ArrayList<>();
    private List<FeedItem> referredByItems;
    private List<FeedItem> items;
    private FeedItem refersTo;
    private FeedItem mainItem;
    private Image image;
    private Image coverImage;
    private String imageAttribution;
    private CustomizationsRenderHints itemRenderHints;
    /**
     * These permissions start as true, so JSON that leaves one out allows that action.
     */
    private boolean canReply = true;
    private boolean canShareLink = true;
    private boolean canShare = true;
    private boolean canLike = true;
    private boolean canUnlike = true;
    private boolean liked;
    private boolean socialContext;
    private boolean hideCaretIcon;
    private boolean storyboard;
    private boolean preselected;
    private String videoSiteURL;
    private String h264URL;
    private String videoEmbedHTML;
    private String callToActionText;
    private CommentaryResult commentary;

    /**
     * Caches of stripHtml results, where null means not yet computed. A source field that is
     * itself null is therefore re-stripped on every call.
     */
    private transient String strippedTitle;
    private transient String plainText;
    private transient String strippedExcerptText;
    private transient boolean shared;
    private transient long activityFetchedAt;
    private transient AdManager.AdHolder adHolder;
    private transient com.facebook.ads.NativeAd facebookNativeAd;
    private transient List<CommentaryChangedObserver> observers;

    /**
     * Gson can use this constructor, so the field initializers above also apply to parsed items.
     */
    public FeedItem() {
    }

    private static String stripHtml(String s) {
        // Html.fromHtml drops tags and decodes entities, then trim removes outer whitespace. For
        // example, " <b>Hi</b> &amp; bye " becomes "Hi & bye".
        return s == null ? null : Html.fromHtml(s).toString().trim();
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public boolean isSection() { return "section".equals(type); }
    public boolean isSectionCover() { return "sectionCover".equals(type); }
    public boolean isStatus() { return "status".equals(type); }
    public boolean isImage() { return "image".equals(type); }
    public boolean isVideo() { return "video".equals(type); }
    public boolean isGroup() { return "group".equals(type); }
    /**
     * A storyboard must be of type group as well; the storyboard flag on any other type does not
     * count.
     */
    public boolean isStoryBoard() { return isGroup() && storyboard; }
    public boolean isNativeAd() { return TYPE_NATIVE_AD.equals(type); }
    /**
     * A video counts as a video ad only while an AdHolder carrying an ad is attached.
     */
    public boolean isVideoAd() { return isVideo() && getFlintAd() != null; }
    public boolean isGoogleReaderItem() { return SERVICE_GOOGLE_READER.equals(service); }
    public boolean hasSocialContext() { return socialContext; }
    public boolean getPreselected() { return preselected; }

    public String getService() { return service; }
    public String getContentService() { return contentService; }
    public String socialServiceName() {
        // The item's own service is used only when it has social context or comes from
        // googlereader, and only if service is set. Otherwise the action is attributed to
        // flipboard.
        return (hasSocialContext() || isGoogleReaderItem()) && service != null ? service : SERVICE_FLIPBOARD;
    }
    public String getSocialId() { return socialId; }
    public String getFlipboardSocialActivityId() {
        // An explicit flipboardSocialId wins. Otherwise socialId is used only when the item's
        // service is flipboard, and null is returned for other services.
        return flipboardSocialId != null ? flipboardSocialId : SERVICE_FLIPBOARD.equals(service) ? socialId : null;
    }
    public String getItemActivityId() { return socialId; }
    public String getSectionIdToReportWhenFlagged() { return sectionID; }
    public String getSectionID() { return sectionID; }
    public String getPartnerID() { return partnerID; }

    public String getTitle() { return title; }
    public void setTitle(String title) {
        this.title = title;
        // Clears the cache so the next getStrippedTitle strips the new title.
        strippedTitle = null;
    }
    public String getStrippedTitle() {
        if (strippedTitle == null) strippedTitle = stripHtml(title);
        return strippedTitle;
    }
    public String getText() { return text; }
    public String getPlainText() {
        if (plainText == null) plainText = stripHtml(text);
        return plainText;
    }
    public String getStrippedExcerptText() {
        if (strippedExcerptText == null) strippedExcerptText = stripHtml(excerptText);
        return strippedExcerptText;
    }
    /**
     * Sets the cache directly, so getStrippedExcerptText returns this value instead of stripping
     * excerptText, unless the value is null.
     */
    public void setStrippedExcerptText(String text) { strippedExcerptText = text; }
    public String getCaptionText() { return caption; }
    public String getDescription() { return description; }
    public String getCallToActionText() { return callToActionText; }
    public void setCallToActionText(String text) { callToActionText = text; }
    public String getLanguage() { return language; }
    public long getDateCreated() { return dateCreated; }
    public String getSourceURL() { return sourceURL; }
    public List<String> getUrls() { return urls; }
    public String getSourceDomain() { return sourceDomain; }
    public String getSourceMagazineURL() { return sourceMagazineURL; }
    public String getActionURL() { return actionURL; }
    public String getNotificationType() { return notificationType; }
    public String getVideoSiteURL() { return videoSiteURL; }
    public String getH264URL() { return h264URL; }
    public String getVideoEmbedHTML() { return videoEmbedHTML; }

    public String getAuthorDisplayName() { return authorDisplayName; }
    public void setAuthorDisplayName(String name) { authorDisplayName = name; }
    public String getAuthorUsername() { return authorUsername; }
    public String getAuthorID() { return authorID; }
    public Image getAuthorImage() { return authorImage; }

    public List<FeedSectionLink> getSectionLinks() { return sectionLinks; }
    private FeedSectionLink findSectionLink(String feedType) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                // The first link with a matching feed type wins. The argument is the receiver, so
                // a link with a null feedType never matches.
                if (feedType.equals(link.feedType)) return link;
            }
        }
        return null;
    }
    public FeedSectionLink getAuthorSectionLink() { return findSectionLink(FeedSectionLink.TYPE_PROFILE); }
    public FeedSectionLink getMagazineSectionLink() { return findSectionLink(FeedSectionLink.TYPE_MAGAZINE); }
    public FeedSectionLink getDetailSectionLink() { return findSectionLink(FeedSectionLink.TYPE_DETAIL); }
    public List<FeedSectionLink> getRelatedTopics() {
        if (relatedTopics == null) relatedTopics = new ArrayList<>();
        return relatedTopics;
    }
    public List<FeedItem> getReferredByItems() { return referredByItems; }
    public void setReferredByItems(List<FeedItem> items) { referredByItems = items; }
    public List<FeedItem> getItems() { return items; }
    public FeedItem getRefersTo() { return refersTo; }
    public void setRefersTo(FeedItem item) { refersTo = item; }
    public FeedItem getMainItem() { return mainItem; }
    public void setMainItem(FeedItem item) { mainItem = item; }
    public FeedItem getPrimaryItem() { return refersTo != null ? refersTo : this; }

    /**
     * The search order is this item's image, then mainItem, then refersTo, then each child in
     * order, depth first, and the first non-null image wins. A mainItem or refersTo that is this
     * very item is skipped.
     */
    public Image getAvailableImage() {
        if (image != null) return image;
        if (mainItem != null && mainItem != this) {
            Image i = mainItem.getAvailableImage();
            if (i != null) return i;
        }
        if (refersTo != null && refersTo != this) {
            Image i = refersTo.getAvailableImage();
            if (i != null) return i;
        }
        if (items != null) {
            for (FeedItem child : items) {
                Image i = child.getAvailableImage();
                if (i != null) return i;
            }
        }
        return null;
    }
    /**
     * Runs the whole nested search on each call, with no caching.
     */
    public boolean hasImage() { return getAvailableImage() != null; }
    public void setImage(Image image) { this.image = image; }
    public Image getCoverImage() { return coverImage; }
    public void setCoverImage(Image image) { coverImage = image; }
    /**
     * Takes at most max images, one per child that yields one, including images found deeper
     * inside a child. With max 3 and five children where the second has none, children 1, 3 and 4
     * supply them. A max of 0 or less gives an empty list.
     */
    public List<Image> getCroppableImages(int max) {
        List<Image> result = new ArrayList<>();
        if (items != null) {
            for (FeedItem child : items) {
                if (result.size() >= max) break;
                Image i = child.getAvailableImage();
                if (i != null) result.add(i);
            }
        }
        return result;
    }
    public String getImageAttribution() { return imageAttribution; }
    /**
     * The largest rendition of whichever image getAvailableImage finds first.
     */
    public String getLargestUrl() {
        Image i = getAvailableImage();
        return i != null ? i.getLargestUrl() : null;
    }
    public CustomizationsRenderHints getItemRenderHints() { return itemRenderHints; }

    public boolean isLiked() { return liked; }
    public void setLiked(boolean liked) { this.liked = liked; }
    public boolean canUnlike(ConfigService service) {
        // When the given service config has the id flipboard, unliking is allowed whatever the
        // item's own flag says.
        return canUnlike || (service != null && SERVICE_FLIPBOARD.equals(service.id));
    }
    public boolean getCanReply() { return canReply; }
    public void setCanReply(boolean canReply) { this.canReply = canReply; }
    public boolean getCanShareLink() { return canShareLink; }
    public void setCanShareLink(boolean canShareLink) { this.canShareLink = canShareLink; }
    public void setCanShare(boolean canShare) { this.canShare = canShare; }
    public void setCanLike(boolean canLike) { this.canLike = canLike; }
    public void setHideCaretIcon(boolean hide) { hideCaretIcon = hide; }
    public void setShared() { shared = true; }
    public boolean isShared() { return shared; }

    public CommentaryResult getCommentary() {
        // Never returns null, because a missing result is replaced by an empty one stored on the
        // item. This neither stamps the fetch time nor notifies observers.
        if (commentary == null) commentary = new CommentaryResult();
        return commentary;
    }
    public void setCommentary(CommentaryResult commentary) {
        this.commentary = commentary;
        // Stamping here makes shouldFetchActivity answer false for the next five minutes.
        activityFetchedAt = System.currentTimeMillis();
        if (observers != null) {
            // Iterating over a copy lets an observer add observers during its callback without a
            // ConcurrentModificationException. Observers added that way are not notified this
            // time.
            for (CommentaryChangedObserver o : new ArrayList<>(observers)) o.onCommentaryChanged(this);
        }
    }
    /** True when activity was never fetched or is stale; a true answer starts a new interval. */
    public boolean shouldFetchActivity(long nowMillis) {
        // Fetched at 1,000,000 ms, a call at 1,200,000 gives false because 200,000 is not over
        // 300,000. A call at 1,300,001 gives true and moves the stamp to that time. A second
        // caller right after a true answer gets false, even if that fetch never completes.
        if (activityFetchedAt == 0 || nowMillis - activityFetchedAt > ACTIVITY_REFRESH_INTERVAL) {
            activityFetchedAt = nowMillis;
            return true;
        }
        return false;
    }
    public void addObserver(CommentaryChangedObserver observer) {
        if (observers == null) observers = new ArrayList<>();
        // Duplicates are kept, so an observer added twice is notified twice.
        observers.add(observer);
    }
    public AdManager.AdHolder getAdHolder() { return adHolder; }
    public void setAdHolder(AdManager.AdHolder holder) { adHolder = holder; }
    /**
     * There is an ad only while an AdHolder is attached, and the holder's ad itself may be null.
     */
    public Ad getFlintAd() { return adHolder != null ? adHolder.ad : null; }
    public AdMetricValues getAdMetricValues() {
        Ad ad = getFlintAd();
        return ad != null ? ad.getMetricValues() : null;
    }
    public void setFacebookNativeAd(com.facebook.ads.NativeAd ad) { facebookNativeAd = ad; }
}
