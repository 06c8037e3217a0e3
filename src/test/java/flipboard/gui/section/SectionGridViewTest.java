/*
 * Checks how a section feed page stacks several items in one column and draws dividers between
 * them. A page is found in the section pager by the id of its first item. Item bounds are then
 * compared with the page size, and the lines drawn by the page's first child are captured with a
 * recording canvas. A phone page led by a video must draw no dividers.
 */
package flipboard.gui.section;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SectionGridViewTest extends AppTestBase {

    private ViewGroup firstPage(SectionActivity activity, String firstItemId) {
        ViewPager pager = (ViewPager) activity.getSupportFragmentManager().findFragmentByTag("section").getView();
        // Waits for at least two pages before the pager's laid-out children are searched.
        await(() -> pager.getAdapter().getCount() >= 2);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            // A page's child 1 is its item column, and the first view under it tagged with a
            // FeedItem gives the page's first item id.
            if (firstItemId.equals(((FeedItem) find(page.getChildAt(1), v -> v.getTag() instanceof FeedItem).getTag()).getId())) return page;
        }
        throw new AssertionError("no page starts with " + firstItemId);
    }

    private static List<float[]> drawnLines(View grid) {
        List<float[]> lines = new ArrayList<>();
        // This canvas does not draw; it records the endpoints of each drawLine call, in call
        // order.
        grid.draw(new Canvas() {
            @Override public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(new float[]{startX, startY, stopX, stopY});
            }
        });
        return lines;
    }

    @Test
    public void aGridPageStacksItsItemsAndDrawsDividersBetweenThem() {
        // An album, a pagebox and an audio item.
        ViewGroup page = firstPage(fromHome("Photography"), "album-1");
        ViewGroup column = (ViewGroup) page.getChildAt(1);
        int width = page.getWidth();
        int height = page.getHeight();
        int rows = column.getChildCount();
        assertTrue(rows > 1);
        for (int i = 0; i < rows; i++) {
            View item = column.getChildAt(i);
            assertEquals(width, item.getRight() - item.getLeft());
            // Rows split the height evenly, within a pixel. For example, on a 1920-pixel page with
            // 3 rows, row 1 spans 640 to 1280.
            assertEquals(height * i / (float) rows, item.getTop(), 1);
            assertEquals(height * (i + 1) / (float) rows, item.getBottom(), 1);
        }
        // A line under each row but the last, inset at the page edges; none on the right edge.
        int margin = page.getResources().getDimensionPixelSize(R.dimen.item_space);
        List<float[]> lines = drawnLines(page.getChildAt(0));
        // One line per gap between rows, so the count is rows minus one. Each line sits at the
        // upper row's bottom and is inset by item_space at both ends.
        assertEquals(rows - 1, lines.size());
        for (int i = 0; i < rows - 1; i++) {
            int bottom = column.getChildAt(i).getBottom();
            assertArrayEquals(new float[]{margin, bottom, width - margin, bottom}, lines.get(i), 0);
        }
    }

    @Test
    public void onAPhoneAPageLedByAVideoHasNoDividers() {
        ViewGroup page = firstPage(openFeed("topic/video"), "vid-1");
        // The page has more than one item yet draws zero lines.
        assertTrue(((ViewGroup) page.getChildAt(1)).getChildCount() > 1);
        assertEquals(0, drawnLines(page.getChildAt(0)).size());
    }
}
