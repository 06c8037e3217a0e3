/*
 * Reports on the device's active network and shares one HTTP client and named background
 * schedulers with the rest of the app. Each connectivity query asks the system ConnectivityManager
 * again, so answers follow network changes without a listener. A missing manager or no active
 * network reads as offline. The client is built once in the constructor, and schedulers are
 * created lazily per name and then reused.
 */
package flipboard.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Connectivity state and the shared HTTP client.
 */
public class NetworkManager {

    /** Connections of this type (a metered cellular link) are treated as restricted. */
    public static final int RESTRICTED_TYPE = ConnectivityManager.TYPE_MOBILE;

    private final Context context;
    private final OkHttpClient okHttpClient;
    private final Map<String, Scheduler> schedulers = new HashMap<>();

    public NetworkManager(Context context) {
        // The application context outlives any activity, so holding it keeps a passed-in activity
        // from being retained by this long-lived object.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The cache limit 20L * 1024 * 1024 is 20,971,520 bytes, and the long literal keeps the
        // product in long arithmetic.
        okHttpClient = new OkHttpClient.Builder()
                .cache(new Cache(new File(this.context.getCacheDir(), "http"), 20L * 1024 * 1024))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public boolean isConnected() {
        NetworkInfo info = activeNetwork();
        // Both no active network and a network that is not yet connected give false.
        return info != null && info.isConnected();
    }

    public boolean isMobile() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isMetered() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Metered is the platform's own judgement and can be true on Wi-Fi, while isMobile only
        // compares the network type.
        return cm != null && cm.isActiveNetworkMetered();
    }

    /** The ConnectivityManager type of the active network, -1 when offline. */
    public int getType() {
        NetworkInfo info = activeNetwork();
        return info != null ? info.getType() : -1;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /** A single-thread background scheduler per name. */
    public synchronized Scheduler getScheduler(String name) {
        // The method is synchronized, so two callers asking for a new name at once still share one
        // scheduler.
        Scheduler scheduler = schedulers.get(name);
        if (scheduler == null) {
            // Each distinct name gets its own single thread, named after the scheduler. The thread
            // is a daemon, so it does not keep the process alive.
            scheduler = Schedulers.from(Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }));
            schedulers.put(name, scheduler);
        }
        return scheduler;
    }
}
