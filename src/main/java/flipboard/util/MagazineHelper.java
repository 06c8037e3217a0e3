/*
 * Sends an owner's magazine edits, making an item the cover or taking it out, to the shared
 * FlapClient from FlipboardManager, and passes the caller's callback straight through so the
 * result reaches the caller.
 */
package flipboard.util;

import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Edits of a magazine by its owner: its cover and its items.
 */
public class MagazineHelper {
    public static final Log log = Log.getLog("magazine helper");

    public static void promoteToCover(Section section, FeedItem item, FlapClient.ResultCallback callback) {
        FlipboardManager.getInstance().getFlapClient().promoteToCover(section, item, callback);
    }

    public static void removeItem(Section section, FeedItem item, FlapClient.ResultCallback callback) {
        FlipboardManager.getInstance().getFlapClient().removeFromMagazine(section, item, callback);
    }
}
