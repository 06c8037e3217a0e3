/*
 * Checks that the onboarding state reads 1 when unset and returns a stored value of 3 as is. A
 * stored 0 both reads as 1 and is rewritten as 1 in shared preferences.
 */
package flipboard.util;

import org.junit.Test;

import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;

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
        // The default of -5 shows that 1 is really stored, rather than the key being absent.
        assertEquals(1, manager.getSharedPreferences().getInt(KEY, -5));
    }
}
