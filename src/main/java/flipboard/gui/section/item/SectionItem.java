/*
 * Contract for a section item view: bind it to a section and feed item, expose its view, and
 * attach action listeners by id.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public interface SectionItem {
    void bind(Section section, FeedItem item);

    FeedItem getItem();

    View getView();

    boolean isActionVisible(int id);

    void setActionClickListener(int id, View.OnClickListener listener);
    
    boolean isCompact();
}
