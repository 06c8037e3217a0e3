package flipboard.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.EventBus;

/**
 * Creates the app's services at start, and tells the app-wide event bus when the app comes to the
 * foreground (its first activity starts) or goes to the background (its last one stops).
 */
public class FlipboardApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reports saved through HockeySDK are written under the app's files directory.
        net.hockeyapp.android.Constants.loadFromContext(this);
        FlipboardManager manager = new FlipboardManager(this);
        manager.start();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            EventBus.post(new EventBus.BusEvent.ForegroundEvent());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            EventBus.post(new EventBus.BusEvent.BackgroundEvent());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
