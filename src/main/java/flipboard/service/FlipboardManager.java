/*
 * Process-wide hub built once with the Application. The constructor records itself in the static
 * instance and reads prefs and the first-launch flag. It then builds NetworkManager, FlapClient
 * and AccountStore in that order and marks the state ready. FlapClient reads its base URL from
 * prefs through this manager, so prefs have to exist before it is used. start, called after
 * construction, registers crash reporting, loads remote config and refreshes the account from the
 * server. The class also posts work to the main thread or a daemon timer, shares one config fetch
 * per file name, keeps the service map filled from services.json, and tells section-update
 * listeners about events.
 */
package flipboard.service;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.io.NetworkManager;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.toolbox.SectionUpdateListener;
import kotlin.Lazy;
import kotlin.LazyKt;
import okhttp3.Request;
import rx.Observer;
import rx.schedulers.Schedulers;

/**
 * Process-wide holder of the app's services: context, preferences, network, content API client and the
 * user's account store.
 */
public class FlipboardManager {

    /**
     * Assigned first in the constructor; getInstance returns null before any manager is built.
     */
    public static FlipboardManager instance;

    public enum EventType {
        FLIPBOARD_ACCOUNT_CREATED, ACCOUNT_REMOVED
    }

    public enum UpdateStatus {
        STARTED, SUCCEEDED, FAILED_WITH_MESSAGE, FAILED
    }

    public interface UpdateAccountObserver {
        void status(UpdateStatus status, Object result);
    }

    /**
     * Maps ResultCallback onto UpdateStatus: a null message gives FAILED, any other gives
     * FAILED_WITH_MESSAGE. It runs on whatever thread the callback comes from, the IO thread for
     * deliver.
     */
    public static class UpdateAccountObserverImpl implements FlapClient.ResultCallback {
        private final FlipboardManager manager;
        private final UpdateAccountObserver observer;

        public UpdateAccountObserverImpl(FlipboardManager manager, UpdateAccountObserver observer) {
            this.manager = manager;
            this.observer = observer;
        }

        @Override
        public void onSuccess(Object result) {
            observer.status(UpdateStatus.SUCCEEDED, result);
        }

        @Override
        public void onFailure(String message) {
            observer.status(message != null ? UpdateStatus.FAILED_WITH_MESSAGE : UpdateStatus.FAILED, message);
        }
    }

    public class State {
        /**
         * Volatile because it is set at the end of the constructor and may be read from other
         * threads; isInteractionBlocked returns its negation.
         */
        volatile boolean ready;

        public boolean isReady() {
            return ready;
        }
    }

    public class DeviceInfo {
        /**
         * Computed on first access and then reused.
         */
        public final Lazy<String> model = LazyKt.lazy(() -> Build.MANUFACTURER + " " + Build.MODEL);

        public String deviceId() {
            String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // When ANDROID_ID is unavailable, the app's own stored udid is used instead.
            return id != null ? id : getUdid();
        }

        public String version() {
            try {
                PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                // versionName when present, otherwise versionCode as text; any lookup failure
                // gives "0".
                return info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
            } catch (Exception e) {
                return "0";
            }
        }
    }

    public final Application appContext;
    public final FlapClient flapClient;
    /**
     * Shared across threads through a synchronized wrapper. handleNewItems uses contains, which
     * relies on FeedItem's equals and hashCode.
     */
    public final Set<FeedItem> seenItems = Collections.synchronizedSet(new HashSet<FeedItem>());

    private final SharedPreferences prefs;
    /** Read once per start: the picker ends the first launch for the next start, its feed stays first-launch. */
    private final boolean firstLaunchCompleted;
    private final NetworkManager networkManager;
    private final AccountStore accountStore;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A daemon thread, so it does not keep the process alive. All tasks share its single thread
     * and run one after another.
     */
    private final Timer timer = new Timer("FlipboardManager", true);
    private final List<SectionUpdateListener> observers = new CopyOnWriteArrayList<>();
    /**
     * Guarded by its own lock in fetchConfig; holds at most one fetcher per file name.
     */
    private final Map<String, ConfigFetcher> configFetchers = new HashMap<>();
    /**
     * Compound get-or-create and bulk-put steps additionally lock on the map itself.
     */
    private final Map<String, ConfigService> configServices = Collections.synchronizedMap(new HashMap<String, ConfigService>());
    private final State state = new State();
    private final DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Written by UpdateAccountRequest on its IO callback and read from any thread.
     */
    volatile boolean updateBlocked;

    public FlipboardManager(Application app) {
        // Assigned before the collaborators below are built, so anything reaching getInstance
        // during construction finds this manager.
        instance = this;
        appContext = app;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        firstLaunchCompleted = prefs.getBoolean("first_launch_completed", false);
        networkManager = new NetworkManager(app);
        // prefs is already set here, as FlapClient.getBaseUrl requires.
        flapClient = new FlapClient(this);
        accountStore = AccountStore.load(this);
        // Set last, after the account store has loaded, so isInteractionBlocked stays true until
        // construction is complete.
        state.ready = true;
    }

    /** Loads the remote config files and refreshes the user from the content API. */
    public void start() {
        // Sends the crash reports ExceptionHandler saved; the app id is a placeholder for the app's HockeyApp id.
        net.hockeyapp.android.CrashManager.register(appContext, prefs.getString("hockeyapp_base_url", "https://sdk.hockeyapp.net/"),
                "00000000000000000000000000000000", new CrashReportListener());
        RemoteConfig.load(this);
        accountStore.refreshFromServer();
    }

    public static FlipboardManager getInstance() {
        return instance;
    }

    public Application getAppContext() {
        return appContext;
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public FlapClient getFlapClient() {
        return flapClient;
    }

    public AccountStore getAccountStore() {
        return accountStore;
    }

    public DeviceInfo deviceInfo() {
        return deviceInfo;
    }

    public String getUdid() {
        // Locking on prefs makes the check and create one step, so two threads cannot generate
        // different ids. apply updates the in-memory value at once and writes to disk later.
        synchronized (prefs) {
            String udid = prefs.getString("udid", null);
            if (udid == null) {
                udid = UUID.randomUUID().toString();
                prefs.edit().putString("udid", udid).apply();
            }
            return udid;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isTablet() {
        // Example: smallestScreenWidthDp 600 counts as a tablet, as does a LARGE or XLARGE screen
        // layout at any width.
        return appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600
                || (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isPhone() {
        return !isTablet();
    }

    /** True until a start after the first-launch flow was finished (pref "first_launch_completed") and no user is set up. */
    public boolean isFirstLaunch() {
        // firstLaunchCompleted is read once in the constructor, so a flag written during this run
        // takes effect on the next start. A set-up user ends first launch at once.
        return !firstLaunchCompleted && !accountStore.hasUser();
    }

    public boolean isInteractionBlocked() {
        return !state.isReady();
    }

    /** True while a profile update is being sent. */
    public boolean isUpdateBlocked() {
        return updateBlocked;
    }

    public boolean useCategoriesCover() {
        return RemoteConfig.getAppConfig().FirstLaunchCategoriesCover;
    }

    public boolean shouldOpenSecondPage() {
        return RemoteConfig.getAppConfig().WidgetOpensSecondPage;
    }

    public void runOnUiThread(Runnable runnable) {
        // Runs inline when already on the main thread; from any other thread it is posted to run
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void postDelayed(long delayMs, Runnable runnable) {
        mainHandler.postDelayed(runnable, delayMs);
    }

    public void schedule(TimerTask task, long delayMs) {
        timer.schedule(task, delayMs);
    }

    public void addObserver(SectionUpdateListener listener) {
        observers.add(listener);
    }

    public void removeObserver(SectionUpdateListener listener) {
        observers.remove(listener);
    }

    void notifyObservers(EventType event, Object arg) {
        for (SectionUpdateListener listener : observers) {
            listener.onSectionUpdate(this, event, arg);
        }
    }

    public ConfigFetcher fetchConfig(String fileName, ConfigFetcher.ConfigListener listener) {
        ConfigFetcher fetcher;
        boolean start;
        synchronized (configFetchers) {
            fetcher = configFetchers.get(fileName);
            // A running fetcher is reused, so its listeners share one download. A finished one, or
            // none, is replaced by a new fetcher, which is started only after the listener is
            // added.
            start = fetcher == null || fetcher.isDone();
            if (start) {
                fetcher = new ConfigFetcher(this, fileName);
                configFetchers.put(fileName, fetcher);
            }
        }
        fetcher.addListener(listener);
        if (start) {
            fetcher.start();
        }
        return fetcher;
    }

    /** Services come from the config file "services.json" (a JSON array of ConfigService). */
    public ConfigService getConfigService(String serviceId) {
        // One lock with setConfigServices: a fetched service is never replaced by an empty one.
        synchronized (configServices) {
            ConfigService service = configServices.get(serviceId);
            // Unknown ids get an empty placeholder that carries only the id, so callers never
            // receive null. A later setConfigServices puts a new object under that id; references
            // already handed out keep the placeholder.
            if (service == null) {
                service = new ConfigService();
                service.id = serviceId;
                configServices.put(serviceId, service);
            }
            return service;
        }
    }

    public List<ConfigService> getConfigServices() {
        synchronized (configServices) {
            // Returns a snapshot copy, so callers can iterate it without holding the lock.
            return new ArrayList<>(configServices.values());
        }
    }

    void setConfigServices(List<ConfigService> services) {
        synchronized (configServices) {
            for (ConfigService service : services) {
                // Entries that are null or have no id are skipped. A duplicate id lets the last
                // entry win, and services missing from the list keep their old entries.
                if (service != null && service.id != null) {
                    configServices.put(service.id, service);
                }
            }
        }
    }

    public void fetchItemActivity(List<String> itemActivityIds, final FlapClient.ResultCallback callback) {
        // The callback runs on the IO thread. Errors pass the exception message, which may be
        // null, to onFailure.
        flapClient.getClient().itemActivity(itemActivityIds)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<CommentaryResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailure(e.getMessage());
                    }

                    @Override
                    public void onNext(CommentaryResult result) {
                        callback.onSuccess(result);
                    }
                });
    }

    /** Makes a config URL absolute against the content API host and fills the "{udid}" and "{lang}" placeholders. */
    public String resolveUrl(String url) {
        String resolved = url.replace("{udid}", getUdid()).replace("{lang}", java.util.Locale.getDefault().getLanguage());
        if (!resolved.contains("://")) {
            String base = flapClient.getBaseUrl();
            resolved = base + (resolved.startsWith("/") ? resolved.substring(1) : resolved);
        }
        return resolved;
    }

    /** Counts the new items as unread and keeps the unread count in prefs. */
    public void handleNewItems(Section section, List<FeedItem> newItems) {
        int unread = 0;
        for (FeedItem item : newItems) {
            // Counts only the items in this batch that are not yet in seenItems; the stored value
            // is replaced, not added to.
            if (!seenItems.contains(item)) {
                unread++;
            }
        }
        // Stored under "unread_" plus the section's remote id.
        prefs.edit().putInt("unread_" + section.meta.getRemoteid(), unread).apply();
    }

    /** Warms the HTTP cache with the items' images. */
    public static void prefetch(FlipboardManager manager, List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item == null || !item.hasImage()) {
                continue;
            }
            String url = item.getLargestUrl();
            // Only http and https URLs are requested, because OkHttp's Request.Builder rejects
            // other schemes.
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                continue;
            }
            manager.networkManager.getOkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, java.io.IOException e) {
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    // Closing the response releases its connection; failures are ignored.
                    response.close();
                }
            });
        }
    }
}
