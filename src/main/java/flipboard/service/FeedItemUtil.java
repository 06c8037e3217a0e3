package flipboard.service;

import flipboard.model.FeedItem;

public class FeedItemUtil {

    /** The remembered instance of the item (see FeedItemCache), else the item itself; null stays null. */
    public static FeedItem resolveItem(FeedItem item) {
        if (item == null) {
            return null;
        }
        FeedItem remembered = FeedItemCache.get(item.getId());
        return remembered != null ? remembered : item;
    }
}
