// Stand-in for Firebase Crash Reporting (com.google.firebase.crash.FirebaseCrash): nothing is sent
// anywhere; log lines and reported exceptions go to the device log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "reported", throwable);
    }
}
