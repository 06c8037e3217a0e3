/*
 * Loads two JSON configuration files through the manager's config fetcher and parses them with
 * Gson. The parsed app settings replace a shared static AppConfig that callers can read at any
 * time through getAppConfig, while the parsed service list is handed to the manager. Both
 * callbacks extend Listener, so unchanged and failed fetches leave the current values as they are.
 */
package flipboard.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import flipboard.model.ConfigService;

/**
 * The app configuration from the config host: "config.json" (AppConfig) and "services.json" (a JSON array of
 * ConfigService). Defaults apply until a file has loaded.
 */
public class RemoteConfig {

    /**
     * Gson fills these fields by matching their names to the JSON keys, so renaming a field stops
     * it from loading; a key missing from the file leaves the field at its Java default (null, 0
     * or false).
     */
    public static class AppConfig {
        public String DefaultMagazineImageURLString;
        public String AccountHelpURLString;
        public int NotificationFetchLimitOverride;
        public boolean FirstLaunchCategoriesCover;
        public boolean WidgetOpensSecondPage;
        public List<flipboard.model.FirstRunSection> FirstRunSections;
    }

    /**
     * Volatile so that a config swapped in from a fetch callback is seen by readers on other
     * threads; the object is replaced whole, never changed in place.
     */
    private static volatile AppConfig appConfig = new AppConfig();
    private static final Gson gson = new Gson();

    public static AppConfig getAppConfig() {
        return appConfig;
    }

    /** Starts loading both files; called once at startup. */
    static void load(final FlipboardManager manager) {
        manager.fetchConfig("config.json", new Listener() {
            @Override
            public void onLoaded(String configUrl, byte[] body, boolean isCacheFile) throws IOException {
                AppConfig config = gson.fromJson(new String(body, "UTF-8"), AppConfig.class);
                // If Gson yields null, the previous config stays in use.
                if (config != null) {
                    appConfig = config;
                }
            }
        });
        manager.fetchConfig("services.json", new Listener() {
            @Override
            public void onLoaded(String configUrl, byte[] body, boolean isCacheFile) throws IOException {
                // The TypeToken carries the generic List<ConfigService> type, which a plain class
                // literal would lose to erasure.
                List<ConfigService> services = gson.fromJson(new String(body, "UTF-8"), new TypeToken<List<ConfigService>>() {
                }.getType());
                if (services != null) {
                    manager.setConfigServices(services);
                }
            }
        });
    }

    /**
     * Only onLoaded acts, so a fetch that reports unchanged or failed keeps whatever is already
     * held.
     */
    private abstract static class Listener implements ConfigFetcher.ConfigListener {
        @Override
        public void onUnchanged(String configUrl) {
        }

        @Override
        public void onFailed(String configUrl) {
        }
    }
}
