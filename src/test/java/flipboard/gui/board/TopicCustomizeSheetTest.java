/*
 * Exercises the bottom sheet for choosing a board's topics, opened from the topics menu item of a
 * section screen reached from the home. Tests toggle topic chips in the sheet's picker and press
 * done. They then read the board update requests the mock server recorded: the add, remove and
 * version parameters, the toast shown, and the board's new version. The host activity is kept
 * across openSheet calls within one test, so a second call opens another sheet over the same
 * section screen.
 */
package flipboard.gui.board;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import flipboard.app.R;
import flipboard.activities.SectionActivity;
import flipboard.model.TopicInfo;
import flipboard.testing.AppTestBase;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopicCustomizeSheetTest extends AppTestBase {

    /**
     * Null until the first openSheet call in a test sets it; later calls in the same test reuse
     * it.
     */
    private SectionActivity host;

    /** The board's topics from its section screen's menu, opened from the home. */
    private View openSheet() {
        // Only the first call navigates to the section and sets preselectTopics, and it waits for
        // boardId before setting the flag.
        if (host == null) {
            host = fromHome("Weekend Projects");
            await(() -> host.currentSection.boardId != null);
            host.currentSection.preselectTopics = true;
        }
        menu(host, R.id.section_topics);
        // The newest sheet is taken to be the bottom sheet's last child.
        View sheet = host.bottomSheet.getChildAt(host.bottomSheet.getChildCount() - 1);
        // The method returns only after preselectTopics goes back to false, which the tests treat
        // as the sheet having applied its preselection.
        await(() -> !host.currentSection.preselectTopics);
        return sheet;
    }

    private static TextView chip(View sheet, String title) {
        ViewGroup picker = sheet.findViewById(R.id.topic_customize_picker);
        // The picker is measured and laid out at an exact 1080 by 1920 so its rows of chips are
        // arranged before they are searched.
        picker.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 1080, 1920);
        // The picker's children are rows and each row's children are chip text views. The first
        // chip whose text equals the title is returned, and a missing title fails the test.
        for (int r = 0; r < picker.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) picker.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView chip = (TextView) row.getChildAt(i);
                if (title.contentEquals(chip.getText())) return chip;
            }
        }
        throw new AssertionError("no chip " + title);
    }

    private List<RecordedRequest> updates() {
        List<RecordedRequest> list = new ArrayList<>();
        for (RecordedRequest r : server.requests()) {
            // Matching is by path substring, so every recorded request whose path contains
            // boards/update counts, in the order the server recorded them.
            if (r.getPath().contains("boards/update")) list.add(r);
        }
        return list;
    }

    private static List<String> ids(List<TopicInfo> topics) {
        List<String> ids = new ArrayList<>();
        for (TopicInfo t : topics) ids.add(t.remoteid);
        return ids;
    }

    @Test
    public void doneSendsTheAddedAndRemovedTopicsAndRefreshesTheBoard() {
        View sheet = openSheet();
        // A second sheet opened before any change, so it still holds the board's older version; it
        // is used at the end to check that a stale save is refused.
        View stale = openSheet();
        // Shows the first sheet again, because opening the stale one put that one on top.
        host.bottomSheet.showWithSheetView(sheet);
        // the preselected suggestion joins the board's topics; the user drops one
        chip(sheet, "Woodworking").performClick();
        sheet.findViewById(R.id.topic_customize_done).performClick();
        await(() -> !host.bottomSheet.isSheetShowing());
        RecordedRequest update = updates().get(0);
        // Hiking came in as a preselected suggestion and Woodworking was tapped off, which gives
        // one add and one remove, both sent against version 1.
        assertEquals(Collections.singletonList("topic/hiking"), update.getRequestUrl().queryParameterValues("add"));
        assertEquals(Collections.singletonList("topic/woodworking"), update.getRequestUrl().queryParameterValues("remove"));
        assertEquals("1", update.getRequestUrl().queryParameter("version"));
        assertEquals(host.getString(R.string.magazine_editing_updated_item_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.board("board-1").get("version").getAsInt());
        // Counts magazine feed requests. Two means the board's feed was requested again after the
        // update, on top of the earlier request.
        long feeds = server.requests().stream().filter(r -> r.getPath().contains("sections/feed") && r.getPath().contains("mag")).count();
        assertEquals(2, feeds);

        // a sheet loaded before that change sends the old version and is refused
        host.bottomSheet.showWithSheetView(stale);
        chip(stale, "Gardening").performClick();
        stale.findViewById(R.id.topic_customize_done).performClick();
        await(() -> host.getString(R.string.please_try_again_later).equals(ShadowToast.getTextOfLatestToast()));
        // The refused attempt still reaches the server, so two update requests are recorded in
        // total.
        assertEquals(2, updates().size());
    }

    @Test
    public void aSearchListsTheHitsOfEveryCategory() {
        View sheet = openSheet();
        ((TextView) sheet.findViewById(R.id.topic_customize_search_bar)).setText("in");
        // Advances the main looper by 300 ms, so a search held back by up to that delay gets to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // "in" finds four topics and, among the sections, Gardening
        TopicPickerModel model = ((TopicPickerCloud) sheet.findViewById(R.id.topic_customize_picker)).getModel();
        await(() -> model.getListMode() == TopicPickerModel.ListMode.SEARCH_RESULTS);
        List<TopicInfo> hits = new ArrayList<>();
        for (TopicPickerModel.TopicRow row : model.getSearchResultRows()) hits.addAll(row.getTopics());
        // Hits are flattened across all result rows in row order, which is why topic/gardening
        // appears both among the topics and again among the sections.
        assertEquals(Arrays.asList("topic/gardening", "topic/woodworking", "topic/hiking", "topic/baking", "topic/gardening"), ids(hits));
    }

    @Test
    public void emptyOrUnchangedSelectionSendsNothing() {
        View sheet = openSheet();
        // Tapping Hiking drops the preselected suggestion, which leaves exactly the board's own
        // topics.
        chip(sheet, "Hiking").performClick();
        sheet.findViewById(R.id.topic_customize_done).performClick();
        // back to the board's own topics: nothing to send, the sheet closes
        assertFalse(host.bottomSheet.isSheetShowing());
        host.bottomSheet.showWithSheetView(sheet);
        // Removing both remaining topics leaves nothing selected. Done then shows the deselect-all
        // toast and keeps the sheet open.
        chip(sheet, "Gardening").performClick();
        chip(sheet, "Woodworking").performClick();
        sheet.findViewById(R.id.topic_customize_done).performClick();
        assertEquals(host.getString(R.string.personalize_deselect_all_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(host.bottomSheet.isSheetShowing());
        await(() -> true);
        // Even after the await, no update request has been recorded for either press of done.
        assertEquals(0, updates().size());
    }
}
