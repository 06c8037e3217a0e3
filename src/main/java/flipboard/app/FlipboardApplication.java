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
        FlipboardManager manager = new FlipboardManager(this);
        manager.start();
    }
}
