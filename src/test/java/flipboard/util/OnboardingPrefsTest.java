package flipboard.util;

import android.view.ViewGroup;

import org.junit.Test;

import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.app.R;
import flipboard.activities.LaunchActivity;
import flipboard.gui.firstrun.FirstLaunchView;
import flipboard.service.RemoteConfig;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnboardingPrefsTest extends AppTestBase {
    private static final String KEY = "flipboard.app.PREF_KEY_ONBOARDING_STATE";

    @Override
    protected String contentFile() {
        return "src/test/resources/guest.json";
    }


    @Test
    public void onboardingStateDefaultsToOneAndRepairsValuesBelowOne() {
        assertEquals(1, OnboardingPrefs.INSTANCE.getOnboardingState());
        OnboardingPrefs.INSTANCE.putPrefInt(KEY, 3);
        assertEquals(3, OnboardingPrefs.INSTANCE.getOnboardingState());
        OnboardingPrefs.INSTANCE.putPrefInt(KEY, 0);
        assertEquals(1, OnboardingPrefs.INSTANCE.getOnboardingState());
        assertEquals(1, manager.getSharedPreferences().getInt(KEY, -5));

        // a guest's continue in the picker ends the first launch: its feed is still first-launch, the launcher shows the home
        await(() -> RemoteConfig.getAppConfig().FirstRunSections != null);
        LaunchActivity launch = build(LaunchActivity.class).setup().get();
        FirstLaunchCategoryPickerActivity picker = build(FirstLaunchCategoryPickerActivity.class,
                shadowOf(launch).getNextStartedActivity()).setup().get();
        FirstLaunchView firstLaunch = (FirstLaunchView) ((ViewGroup) picker.findViewById(R.id.first_run_terms).getParent()).getChildAt(0);
        ((ViewGroup) firstLaunch.getChildAt(1)).getChildAt(0).performClick();
        firstLaunch.continueButton.performClick();
        assertTrue(manager.isFirstLaunch());
        assertEquals(2, OnboardingPrefs.INSTANCE.getOnboardingState());
        assertFalse(build(LaunchActivity.class).setup().get().isFinishing());
    }
}
