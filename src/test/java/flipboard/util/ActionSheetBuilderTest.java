/*
 * Builds action sheets on a detail screen and checks which rows they show, what a click on a row
 * does, and that a sheet with no usable actions is not shown but reported. A third test
 * long-presses feed items and counts the rows offered for a topic item and for a magazine item.
 */
package flipboard.util;

import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.testing.AppTestBase;
import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActionSheetBuilderTest extends AppTestBase {

    @Test
    public void sheetShowsTheRowsAndAClickRunsTheActionAndCloses() {
        DetailActivity host = build(DetailActivity.class).setup().get();
        // clicks[0] counts runs of "Do it" and clicks[1] counts runs of "Keep open". An array is
        // used so the lambdas can change the counts.
        int[] clicks = new int[2];
        // A blank "   " label and a resource id of 0 are added among the real rows. The content
        // view later holds only four children: header at 0, "Do it" at 1, divider at 2 and "Keep
        // open" at 3, so neither of those actions becomes a row. With its arguments, the "Keep
        // open" row shows a description and a selected icon and leaves the sheet open when
        // clicked.
        ActionSheetBuilder builder = ActionSheetBuilder.create(host)
                .addHeader(R.string.share_button)
                .addAction("   ", vh -> Unit.INSTANCE)
                .addActionFromResource(0, vh -> Unit.INSTANCE)
                .addAction("Do it", vh -> {
                    clicks[0]++;
                    return Unit.INSTANCE;
                })
                .addDivider()
                .addAction("Keep open", "Stays", 0xff000000, 0xff000000, 0xff000000, true, false, vh -> {
                    clicks[1]++;
                    return Unit.INSTANCE;
                });
        builder.setDoneClickListener(v -> { });
        builder.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(builder.getDialog().isShowing());
        View sheet = builder.getDialog().findViewById(android.support.design.R.id.design_bottom_sheet);
        // The bottom sheet opens fully expanded, and setting a done listener makes the done button
        // visible.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertEquals(View.VISIBLE, builder.getDialog().findViewById(R.id.bottom_sheet_done_button).getVisibility());

        ViewGroup rows = (ViewGroup) builder.getDialog().findViewById(R.id.bottom_sheet_content_view);
        assertEquals(4, rows.getChildCount());
        View keepOpen = rows.getChildAt(3);
        assertEquals("Stays", ((TextView) keepOpen.findViewById(R.id.action_list_item_description)).getText().toString());
        assertEquals(View.VISIBLE, keepOpen.findViewById(R.id.action_list_item_selected_icon).getVisibility());
        // The "Keep open" row runs its action but leaves the dialog showing. The "Do it" row at
        // index 1 then runs its action and closes the dialog, so both counters end at 1.
        keepOpen.performClick();
        assertTrue(builder.getDialog().isShowing());
        rows.getChildAt(1).performClick();
        assertEquals(1, clicks[0]);
        assertEquals(1, clicks[1]);
        assertFalse(builder.getDialog().isShowing());
    }

    @Test
    public void aSheetWithoutActionsIsNotShownAndIsReported() {
        DetailActivity host = build(DetailActivity.class).setup().get();
        // The only action has an empty label and so gives no row, leaving the sheet with zero
        // actions. show() then leaves the dialog hidden and logs under the FirebaseCrash tag
        // instead.
        ActionSheetBuilder builder = ActionSheetBuilder.create(host).addHeader(R.string.share_button).addDivider()
                .addAction("", vh -> Unit.INSTANCE);
        builder.show();
        assertFalse(builder.getDialog().isShowing());
        boolean logged = false;
        boolean reported = false;
        // The message and the throwable may arrive on separate log items, so each flag is OR-ed
        // across every item and both must end true.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrash")) {
            logged |= "Displaying action sheet with zero actions".equals(item.msg);
            reported |= item.throwable != null && "Must add at least one action.".equals(item.throwable.getMessage());
        }
        assertTrue(logged && reported);
    }

    @Test
    public void aLongPressOnAFeedItemOffersItsJobsAndTheMagazineOnesOnlyInTheUsersMagazine() {
        // The same long press gives 9 rows for the topic item and 11 for the magazine item, a
        // difference of two rows.
        feedView(openFeed("topic/gardening"), "item-1").performLongClick();
        assertEquals(9, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_content_view)).getChildCount());
        feedView(openFeed("mag/m1"), "mag-item-1").performLongClick();
        assertEquals(11, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_content_view)).getChildCount());
    }
}
