/*
 * Maps each settings class to its own private SharedPreferences file, reached through the app
 * context held by FlipboardManager.
 */
package flipboard.settings;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.service.FlipboardManager;

public class Settings {

    /** The preferences file kept for one settings class. */
    public static SharedPreferences getPrefsFor(Class<?> settingsClass) {
        // The file name is the fully qualified class name, so Facebook's settings live in
        // "flipboard.settings.Facebook".
        return FlipboardManager.getInstance().getAppContext().getSharedPreferences(settingsClass.getName(), Context.MODE_PRIVATE);
    }
}
