/*
 * Checks that the home screen's title strip labels and colours its tabs from the section pager,
 * that tapping a tab moves the pager, and that moving the pager recolours the tabs. Tabs are
 * reached through the strip's first child, a row whose children are tab views, each holding a
 * title text view. Selection is read from the text colour: black for the selected tab and light
 * gray for the others.
 */
package flipboard.gui.board;

import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import flipboard.activities.LaunchActivity;
import flipboard.app.R;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;

public class SlidingTitleLayoutTest extends AppTestBase {

    /**
     * Walks from the strip to its first child row, then to the tab at the given index, then to
     * that tab's title text view. The index must be within the row's child count.
     */
    private static TextView tab(SlidingTitleLayout strip, int tab) {
        return ((ViewGroup) strip.getChildAt(0)).getChildAt(tab).findViewById(R.id.sliding_title_text_view);
    }

    @Test
    public void tabsFollowTheHomesPagerAndATapSelectsItsPage() {
        LaunchActivity home = build(LaunchActivity.class).setup().get();
        SlidingTitleLayout strip = home.tabs;
        int selected = ContextCompat.getColor(home, R.color.black);
        int unselected = ContextCompat.getColor(home, R.color.gray_light);
        assertEquals("Photography", tab(strip, 1).getText().toString());
        assertEquals(selected, tab(strip, 0).getCurrentTextColor());
        assertEquals(unselected, tab(strip, 1).getCurrentTextColor());

        ((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
        await(() -> true);
        assertEquals(1, home.sectionList.getCurrentItem());

        // the strip follows the pager's page
        home.sectionList.setCurrentItem(2, false);
        await(() -> true);
        assertEquals(unselected, tab(strip, 0).getCurrentTextColor());
        assertEquals(selected, tab(strip, 2).getCurrentTextColor());
        // a scroll callback for a page without a tab changes nothing
        strip.pageChangeListener.onPageScrolled(5, 0.5f, 10);
        assertEquals(selected, tab(strip, 2).getCurrentTextColor());
    }
}
