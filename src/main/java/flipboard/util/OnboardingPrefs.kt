/*
 * Reads and writes onboarding values in the app's shared preferences. A missing onboarding state
 * reads as 1, and a stored value of zero or below is reset to 1 and written back.
 */
package flipboard.util

import flipboard.service.FlipboardManager

/**
 * Onboarding specific prefs
 */
object OnboardingPrefs {
    fun putPrefInt(key: String?, value: Int) {
        FlipboardManager.instance.sharedPreferences.edit().putInt(key, value).apply()
    }

    fun getOnboardingState(): Int {
        val onboardingState = FlipboardManager.instance
                .sharedPreferences
                .getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)


        if (onboardingState <= 0) {
            putPrefInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
            return 1
        }
        return onboardingState
    }
}
