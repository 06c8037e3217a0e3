/*
 * Checks two magazine edits from start to finish: promoting an item to the cover and removing an
 * item. Each test picks the action from the item's action sheet, then checks the local Section,
 * the server's copy of mag/m1 and what the screen shows. A second removal of the same item checks
 * the failure path.
 */
package flipboard.util;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.gui.section.cover.SectionCoverTest;
import flipboard.model.FeedItem;
import flipboard.service.AccountStore;
import flipboard.service.Section;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MagazineHelperTest extends AppTestBase {

    /**
     * Scans the section JSON's "items" array for an element whose id matches. Every element is
     * expected to carry an id, since get("id").getAsString() is called on each one.
     */
    private static boolean has(com.google.gson.JsonObject section, String itemId) {
        for (com.google.gson.JsonElement e : section.getAsJsonArray("items")) {
            if (itemId.equals(e.getAsJsonObject().get("id").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void promoteToCoverChangesTheMagazineOnTheServerAndLocally() {
        SectionActivity activity = fromHome("Weekend Projects");
        Section section = activity.currentSection;
        // Waiting for the regular group makes sure the items and the cover item are loaded before
        // they are looked up.
        await(() -> activity.sectionFragment.presenter.hasRegularGroup());
        FeedItem cover = section.coverFeedItem;
        List<Object> told = new ArrayList<>();
        // Records every state the section reports, so the check below can require both
        // NEW_TOC_ITEM and END_UPDATE in any order and among other states.
        section.addObserver((s, state, arg) -> told.add(state));
        FeedItem item = section.findItemById("mag-item-2");
        pickAction(activity, "mag-item-2", "Promote to cover");
        // The existing cover item is kept, and its main item becomes the promoted FeedItem
        // instance itself.
        assertSame(item, cover.getMainItem());
        assertTrue(cover.isSectionCover());
        assertTrue(told.containsAll(Arrays.asList(Section.UpdateState.NEW_TOC_ITEM, Section.UpdateState.END_UPDATE)));
        // coverItemId appears in the server's magazine meta only once the request has arrived,
        // hence the wait.
        await(() -> server.section("mag/m1").getAsJsonObject("meta").has("coverItemId"));
        assertEquals("mag-item-2", server.section("mag/m1").getAsJsonObject("meta").get("coverItemId").getAsString());
        // The screen opens again on the cover page, which now shows the promoted item.
        await(() -> "news.example.com".equals(((TextView) SectionCoverTest.coverPage(activity).findViewById(R.id.section_cover_info)).getText().toString()));
    }

    @Test
    public void removeFromMagazineHidesTheItemOrToastsTheFailure() {
        SectionActivity activity = openFeed("mag/m1");
        Section section = manager.getAccountStore().getSection("mag/m1");
        List<AccountStore.HiddenItemEvent> events = new ArrayList<>();
        // Subscribing before the removal lets the list catch the event the removal produces.
        manager.getAccountStore().hiddenItemEvents.events().subscribe(events::add);
        FeedItem item = section.items.get(0);
        pickAction(activity, "mag-item-1", "Remove");
        await(() -> events.size() == 1);
        assertSame(item, events.get(0).item);
        assertEquals(R.string.hidden_item_text_removed, events.get(0).messageResId);
        assertTrue(section.itemsChanged);
        assertFalse(has(server.section("mag/m1"), "mag-item-1"));

        // No view in the section fragment is tagged with the item any more, so it is gone from the
        // screen.
        assertNull(find(activity.sectionFragment.getView(), v -> v.getTag() == item));

        // the same item again: the server refuses
        SocialHelper.removeFromMagazine(activity, item, section);
        // The events list stays at one entry, so a failed removal sends no hidden-item event.
        await(() -> activity.getString(R.string.flip_error_delete_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, events.size());
    }
}
