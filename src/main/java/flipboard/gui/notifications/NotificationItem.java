package flipboard.gui.notifications;

import flipboard.model.FeedItem;

/**
 * One row of a notifications list: type 0 wraps a feed item, 2 is the trailing "load more" row of
 * the recent tab, 3 opens the shared-with-you magazine.
 */
public class NotificationItem {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_MORE = 2;
    public static final int TYPE_SHARED_WITH_YOU = 3;

    public final int type;
    public final FeedItem feedItem;

    public NotificationItem(int type, FeedItem feedItem) {
        this.type = type;
        this.feedItem = feedItem;
    }

    public static NotificationItem fromFeedItem(FeedItem item) {
        return new NotificationItem(TYPE_ITEM, item);
    }
}
