/*
 * Robolectric test for the bottom bar of a section feed opened during first launch, run against
 * guest content. The bar starts on the swipe hint, and the first page flip switches it to the
 * save-account button and records has_swiped_in_section in shared preferences. That button starts
 * account creation, and a later first-launch feed reads the stored flag and shows the button at
 * once.
 */
package flipboard.activities;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ViewSwitcher;

import org.junit.Test;

import flipboard.app.R;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SectionActivityFirstLaunchTest extends AppTestBase {

    @Override
    protected String contentFile() {
        return "src/test/resources/guest.json";
    }


    private SectionActivity open() {
        // flipboard_nav_from set to firstlaunch marks the feed as opened during first launch.
        Intent intent = new Intent().putExtra("sid", "topic/gardening").putExtra("flipboard_nav_from", "firstlaunch");
        return build(SectionActivity.class, intent).setup().get();
    }

    @Test
    public void swipeHintTurnsIntoSaveAccountAfterTheFirstFlip() {
        assertTrue(manager.isFirstLaunch());
        SectionActivity activity = open();
        ViewSwitcher flipper = activity.findViewById(R.id.section_bottom_bar_viewflipper);
        ViewPager pager = (ViewPager) activity.sectionFragment.getView();
        // Waits for at least two pages so that page 1 exists to flip to.
        await(() -> pager.getAdapter().getCount() > 1);
        assertEquals(activity.findViewById(R.id.section_bottom_bar_swipe_hint), flipper.getCurrentView());
        assertFalse(manager.getSharedPreferences().getBoolean("has_swiped_in_section", false));
        // false turns off smooth scrolling, so the page change happens in one step.
        pager.setCurrentItem(1, false);
        await(() -> flipper.getCurrentView() == activity.findViewById(R.id.section_bottom_bar_save_account));
        assertTrue(manager.getSharedPreferences().getBoolean("has_swiped_in_section", false));

        activity.findViewById(R.id.section_bottom_bar_save_account).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), create.getComponent().getClassName());
        // The default is true, so reading false proves the extra is present and false, which means
        // account creation and not sign-in.
        assertFalse(create.getBooleanExtra("extra_login", true));

        // a later first-launch feed shows the button at once
        SectionActivity again = open();
        ViewSwitcher next = again.findViewById(R.id.section_bottom_bar_viewflipper);
        assertEquals(again.findViewById(R.id.section_bottom_bar_save_account), next.getCurrentView());
    }
}
