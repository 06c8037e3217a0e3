/*
 * Builds Magazine objects from feed items that carry a magazine section link, preferring the
 * link's own fields and falling back to the item's.
 */
package flipboard.model.utils;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;

/**
 * Converts feed items into other model types.
 */
public class ConversionHelper {

    /** Magazines of the items that link to a magazine section; null for null input. */
    public static List<Magazine> feedItemListToMagazineList(List<FeedItem> items) {
        if (items == null) return null;
        List<Magazine> magazines = new ArrayList<>();
        for (FeedItem item : items) {
            FeedSectionLink link = item.getMagazineSectionLink();
            // Items without a link are dropped, so the result can be shorter than the input, or
            // empty.
            if (link == null) continue;
            Magazine magazine = new Magazine();
            magazine.remoteid = link.remoteid;
            // With a null link title and an item titled "Travel", the magazine's title is
            // "Travel"; the author name always comes from the item.
            magazine.title = link.title != null ? link.title : item.getTitle();
            magazine.service = link.service != null ? link.service : item.getService();
            magazine.authorDisplayName = item.getAuthorDisplayName();
            magazine.image = link.image != null ? link.image : item.getAvailableImage();
            magazines.add(magazine);
        }
        return magazines;
    }
}
