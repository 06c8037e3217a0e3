/*
 * Base for screens showing a section or its items, holding the current section and the selected
 * item.
 */
package flipboard.activities;

import java.util.List;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * An activity that shows a section, or items of one.
 */
public abstract class FeedActivity extends ArticleHost {

    public boolean showsSection;
    public Section currentSection;
    public FeedItem selectedItem;

    protected void recreateSection() {
    }

    protected String getSectionRemoteId() {
        if (currentSection != null) {
            // The loaded section's remote id wins over the "sid" extra.
            return currentSection.meta.getRemoteid();
        }
        return getIntent().getStringExtra("sid");
    }

    public void onItemSelected(FeedItem item) {
        selectedItem = item;
    }

    public List<FeedItem> getFeedItems() {
        // Null, not empty, when no section is loaded.
        return currentSection != null ? currentSection.items : null;
    }

    public void onCoverItemChanged(FeedItem item) {
        // Rebuilds through recreateSection only on screens that show a whole section; the base
        // hook does nothing.
        if (showsSection) {
            recreateSection();
        }
    }
}
