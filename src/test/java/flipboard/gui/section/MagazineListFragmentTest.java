/*
 * Checks the magazine list opened from a section screen's magazines menu item. When the section
 * has magazines, rows show their titles and a tap opens the magazine on its cover page; when it
 * has none, the list shows only a progress row. The recycler view is laid out at a fixed 1080 by
 * 1920 before its children are read, so its rows exist as child views.
 */
package flipboard.gui.section;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.gui.section.cover.SectionCover;
import flipboard.gui.section.cover.SectionCoverTest;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MagazineListFragmentTest extends AppTestBase {

    /** The section's magazines from its screen's menu, the section opened from the home. */
    private RecyclerView show(SectionActivity host) {
        menu(host, R.id.section_magazines);
        // Runs the menu's fragment transaction at once, so the fragment container holds the list
        // before its view is read.
        host.getSupportFragmentManager().executePendingTransactions();
        return (RecyclerView) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void listsTheSectionsMagazinesAndOpensOneOnItsCover() {
        SectionActivity host = fromHome("Gardening");
        RecyclerView list = show(host);
        // Layout is redone on every check so that rows bound after new data arrives appear as
        // children. The wait ends with two items, the second being a text view.
        await(() -> {
            layOut(list);
            return list.getAdapter().getItemCount() == 2 && list.getChildAt(1) instanceof TextView;
        });
        assertEquals("Weekend Projects", ((TextView) list.getChildAt(0)).getText().toString());
        // Someone else's magazine, not yet known to the app: it opens on its cover page, with no invite.
        list.getChildAt(1).performClick();
        SectionActivity magazine = next(host, SectionActivity.class);
        assertEquals("mag/m2", magazine.getIntent().getStringExtra("sid"));
        SectionCover cover = SectionCoverTest.coverPage(magazine);
        assertEquals("Allotment Diary", ((TextView) cover.findViewById(R.id.section_cover_title)).getText().toString());
        assertEquals(View.GONE, cover.findViewById(R.id.section_cover_invite_contributors).getVisibility());
    }

    @Test
    public void aSectionWithoutMagazineGroupKeepsLoading() {
        // Waits for the sidebar request, then expects a single progress row, because this section
        // yields no magazine group and so the list stays loading.
        RecyclerView list = show(fromHome("Weekend Projects"));
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().contains("sidebar")));
        layOut(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(list.getChildAt(0) instanceof ProgressBar);
    }
}
