package flipboard.gui.section;

import flipboard.model.FeedItem;

/** Posted when a screen about an item closes: how long the item was looked at. */
public class ItemViewTimeEvent {

    public final FeedItem item;
    public final long elapsedMillis;
    public final String sectionId;

    public ItemViewTimeEvent(FeedItem item, long elapsedMillis, String sectionId) {
        this.item = item;
        this.elapsedMillis = elapsedMillis;
        this.sectionId = sectionId;
    }
}
