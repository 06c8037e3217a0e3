/*
 * Logs the description and then reports the throwable to Firebase Crash reporting.
 */
package flipboard.util

import com.google.firebase.crash.FirebaseCrash

object CrashReporter {
    @JvmStatic
    fun logCrash(exception: Throwable, description: String?) {
        FirebaseCrash.log(description)
        FirebaseCrash.report(exception)
    }
}
