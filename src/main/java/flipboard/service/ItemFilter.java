package flipboard.service;

import flipboard.model.FeedItem;

public class ItemFilter {

    /** False for items that must not be laid out: no type, or hidden/muted by the user. */
    public static boolean isAllowed(FeedItem item) {
        return item != null && item.getType() != null && !FlipboardManager.getInstance().getAccountStore().isHidden(item);
    }
}
