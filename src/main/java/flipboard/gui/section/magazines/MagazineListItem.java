/*
 * A magazine list entry, which reports a type code. MagazineItem wraps a magazine and, at
 * construction, builds the section link that opens it from the magazine's remote id and title,
 * with the feed type set to magazine.
 */
package flipboard.gui.section.magazines;

import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;

/** An entry of a magazine list. */
public abstract class MagazineListItem {

    public static final int TYPE_MAGAZINE = 0;

    public abstract int getType();

    /** A magazine, with the section link that opens it. */
    public static class MagazineItem extends MagazineListItem {
        public final Magazine magazine;
        public final FeedSectionLink link;

        public MagazineItem(Magazine magazine) {
            this.magazine = magazine;
            // The link fields are filled once, here, from the magazine's values at construction.
            link = new FeedSectionLink();
            link.remoteid = magazine.remoteid;
            link.title = magazine.title;
            link.feedType = FeedSectionLink.TYPE_MAGAZINE;
        }

        @Override
        public int getType() {
            return TYPE_MAGAZINE;
        }
    }
}
