/*
 * Robolectric tests for the tablet search screen, run under a large-landscape qualifier. Child 0
 * of the search view is the query field and child 1 is the result list. The helper advances the
 * main looper by a fixed time and then waits for a given row count, so a typed or passed-in term
 * reaches the fake server's search endpoint. The tests cover typing a term, reusing the screen
 * with a new intent, opening a result, the two-step back, and an intent that either asks for no
 * search or carries no term.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import flipboard.app.R;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * sw720dp-land selects tablet landscape resources for every test in the class.
 */
@Config(qualifiers = "sw720dp-land")
public class SearchTabletActivityTest extends AppTestBase {

    /**
     * search_requested must be true for the term to be searched; the term may be null.
     */
    private static Intent search(String term) {
        return new Intent(RuntimeEnvironment.getApplication(), SearchTabletActivity.class)
                .putExtra("search_requested", true).putExtra("search_term", term);
    }

    /**
     * Advances the main looper's clock by 300 ms so work posted for that delay runs, then waits
     * until the list holds exactly count rows.
     */
    private ListView results(SearchTabletActivity activity, int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = (ListView) activity.searchView.getChildAt(1);
        await(() -> list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void searchesForTheRequestedTermAndOpensAResult() {
        SectionActivity section = fromHome("Gardening");
        menu(section, R.id.section_open_search);
        // The intent the section's search menu started is fed back in to build the search screen.
        ActivityController<SearchTabletActivity> controller = build(SearchTabletActivity.class, shadowOf(section).getNextStartedActivity()).setup();
        SearchTabletActivity activity = controller.get();
        ((EditText) activity.searchView.getChildAt(0)).setText("weekend");
        ListView list = results(activity, 1);
        // The first request to /v1/search must carry the typed term in its q parameter.
        assertEquals("weekend", server.requests().stream().filter(r -> r.getPath().startsWith("/v1/search"))
                .findFirst().get().getRequestUrl().queryParameter("q"));
        assertEquals("Weekend Projects", list.getAdapter().getItem(0));

        // A reused screen takes the new term.
        controller.newIntent(search("garden"));
        list = results(activity, 2);
        assertEquals("Gardening", list.getAdapter().getItem(0));
        // Clicking the first row opens the section it names.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("topic/gardening", opened.getStringExtra("sid"));

        // Back clears the query first, then closes the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("", ((EditText) activity.searchView.getChildAt(0)).getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutARequestOrATermNothingIsSearched() {
        // Same term, but search_requested is false, so the field stays empty and nothing is
        // searched.
        Intent notRequested = search("garden").putExtra("search_requested", false);
        SearchTabletActivity activity = build(SearchTabletActivity.class, notRequested).setup().get();
        SearchTabletActivity focusOnly = build(SearchTabletActivity.class,
                search(null)).setup().get();
        // 400 ms is longer than the 300 ms the helper waits, so any delayed search would have been
        // sent before the check on requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("", ((EditText) activity.searchView.getChildAt(0)).getText().toString());
        // With no term, the screen only focuses the query field.
        assertTrue(focusOnly.searchView.getChildAt(0).hasFocus());
        assertFalse(server.requests().stream().anyMatch(r -> r.getPath().startsWith("/v1/search")));
        // A click outside the panel, passed a null view, finishes the screen.
        activity.onClickOutside(null);
        assertTrue(activity.isFinishing());
    }
}
