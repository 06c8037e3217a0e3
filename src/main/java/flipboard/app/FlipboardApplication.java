package flipboard.app;

import android.app.Application;

import flipboard.service.FlipboardManager;

/**
 * Creates the app's services at start.
 */
public class FlipboardApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reports saved through HockeySDK are written under the app's files directory.
        net.hockeyapp.android.Constants.loadFromContext(this);
        FlipboardManager manager = new FlipboardManager(this);
        manager.start();
    }
}
