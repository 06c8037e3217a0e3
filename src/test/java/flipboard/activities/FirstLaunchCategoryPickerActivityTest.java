/*
 * Robolectric tests for the first-launch category picker, run against the guest content file so no
 * account or sections exist yet. The screen is built only after the remote config has loaded its
 * first-run sections. One test covers the cover page: the terms line, the sign-in link, the
 * automatic advance to the category grid and the view count kept in shared preferences. The other
 * covers picking categories: continuing with nothing picked is refused, picks toggle, and the
 * final pick becomes the account's only section, which opens next.
 */
package flipboard.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import flipboard.app.R;
import flipboard.gui.firstrun.FirstLaunchView;
import flipboard.service.RemoteConfig;
import flipboard.testing.AppTestBase;
import flipboard.util.OnboardingPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstLaunchCategoryPickerActivityTest extends AppTestBase {
    @Override
    protected String contentFile() {
        // Guest content gives a first-launch state with no followed sections.
        return "src/test/resources/guest.json";
    }


    /**
     * Waits until the remote config holds FirstRunSections before building, so the grid can fill
     * from them.
     */
    private FirstLaunchCategoryPickerActivity start() {
        await(() -> RemoteConfig.getAppConfig().FirstRunSections != null);
        return build(FirstLaunchCategoryPickerActivity.class).setup().get();
    }

    @Test
    public void coverShowsTermsOnceTheConfigLoadsAndItsSignInLinkOpensLogin() {
        FirstLaunchCategoryPickerActivity activity = start();
        FirstLaunchView cover = activity.firstLaunchView;
        View terms = activity.findViewById(R.id.first_run_terms);
        // The terms view is only expected to become visible after the config loads, hence the wait
        // instead of a direct check.
        await(() -> terms.getVisibility() == View.VISIBLE);

        // The cover's sign-in link starts the login screen with extra_login set to true, which
        // selects sign-in over account creation.
        activity.findViewById(R.id.first_launch_cover_sign_in).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("extra_login", false));

        // untouched, the categories cover advances to the grid by itself; each return to the cover is counted
        await(() -> cover.getCurrentViewIndex() == 1);
        assertEquals(FirstLaunchView.PageType.category_selector, cover.getCurrentPageType());
        // After the automatic advance, moving to 0, then 1, then 0 returns to the cover twice, so
        // the stored app_view_count is 2.
        cover.setCurrentViewIndex(0);
        cover.setCurrentViewIndex(1);
        cover.setCurrentViewIndex(0);
        assertEquals(2, manager.getSharedPreferences().getInt("app_view_count", 0));
    }

    @Test
    public void pickedCategoriesBecomeSectionsAndContinueOpensTheFirst() {
        FirstLaunchCategoryPickerActivity activity = start();
        View continueButton = activity.firstLaunchView.continueButton;
        // nothing picked and no sections yet: refused
        continueButton.performClick();
        assertEquals(activity.getString(R.string.toc_no_items_error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The first two grid tiles are gardening and woodworking; gardening is clicked twice, so
        // it is picked and then unpicked, leaving only woodworking.
        View gardening = activity.categoriesGrid.getChildAt(0);
        View woodworking = activity.categoriesGrid.getChildAt(1);
        gardening.performClick();
        woodworking.performClick();
        gardening.performClick();
        // A picked tile shows the checkmark drawable in its overlay, and an unpicked one shows no
        // drawable at all.
        assertEquals(R.drawable.cat_checkmark, shadowOf(((ImageView) woodworking.findViewById(R.id.first_run_tile_overlay)).getDrawable()).getCreatedFromResId());
        assertNull(((ImageView) gardening.findViewById(R.id.first_run_tile_overlay)).getDrawable());

        // Continue now opens the feed for the one picked category, makes it the single stored
        // section and finishes the picker.
        continueButton.performClick();
        Intent feed = shadowOf(activity).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("topic/woodworking", feed.getStringExtra("sid"));
        assertEquals(1, manager.getAccountStore().getSections().size());
        assertEquals("topic/woodworking", manager.getAccountStore().getSections().get(0).meta.getRemoteid());
        assertTrue(activity.isFinishing());
        // the feed is still first-launch; the onboarding state advances and the launcher shows the home
        assertTrue(manager.isFirstLaunch());
        assertEquals(2, OnboardingPrefs.INSTANCE.getOnboardingState());
        assertFalse(build(LaunchActivity.class).setup().get().isFinishing());
    }
}
