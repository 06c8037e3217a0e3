// Stand-in for Firebase Performance's app-start trace (com.google.firebase.perf.metrics.AppStartTrace):
// nothing is sent anywhere; each activity callback goes to the device log with its activity and time.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public final class AppStartTrace {
    private static final String TAG = "AppStartTrace";

    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
        Log.i(TAG, "onCreate " + activity + " " + SystemClock.uptimeMillis());
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        Log.i(TAG, "onStart " + activity + " " + SystemClock.uptimeMillis());
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        Log.i(TAG, "onResume " + activity + " " + SystemClock.uptimeMillis());
    }
}
