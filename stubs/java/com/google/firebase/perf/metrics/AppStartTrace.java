// Stand-in for Firebase Performance's app-start trace (com.google.firebase.perf.metrics.AppStartTrace):
// no traces are collected, so the activity callbacks only pass through.
package com.google.firebase.perf.metrics;

public final class AppStartTrace {
    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
