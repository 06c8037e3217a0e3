/*
 * Downloads one config file on an IO worker and keeps a copy on disk, plus its ETag, under the
 * app's files directory in "config". run first hands any cached bytes to every listener with
 * isCacheFile true, then sends a GET that is conditional on the saved ETag. A 304 or a body equal
 * to the cache gives onUnchanged; a new body is written to disk and delivered with isCacheFile
 * false; HTTP or IO errors give onFailed. The done flag is set in finally, so
 * FlipboardManager.fetchConfig can tell a finished fetcher from a running one and start a new one.
 */
package flipboard.service;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.Response;
import rx.schedulers.Schedulers;

/**
 * Downloads one named config file from the config host (pref "config_base_url", default the content API base URL)
 * and keeps a copy on disk. Listeners hear the cached copy first, then the download.
 */
public class ConfigFetcher {

    /**
     * Callbacks run on the IO worker, not the main thread. onLoaded can come twice in one run,
     * first from the cache and then from the network. An IOException thrown from it jumps to the
     * catch, so every listener then gets onFailed and the network step is skipped.
     */
    public interface ConfigListener {
        void onLoaded(String configUrl, byte[] body, boolean isCacheFile) throws IOException;

        void onUnchanged(String configUrl);

        void onFailed(String configUrl);
    }

    private final FlipboardManager manager;
    private final String fileName;
    /**
     * Listeners may be added from other threads while run iterates. A listener that joins mid-run
     * only hears the events that come after it joins.
     */
    private final List<ConfigListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written on the worker in finally and read by fetchConfig on the caller's thread.
     */
    private volatile boolean done;

    ConfigFetcher(FlipboardManager manager, String fileName) {
        this.manager = manager;
        this.fileName = fileName;
    }

    void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    boolean isDone() {
        return done;
    }

    String configUrl() {
        String base = manager.getSharedPreferences().getString("config_base_url", manager.getFlapClient().getBaseUrl());
        return (base.endsWith("/") ? base : base + "/") + fileName;
    }

    void start() {
        Schedulers.io().createWorker().schedule(this::run);
    }

    private void run() {
        String url = configUrl();
        File dir = new File(manager.appContext.getFilesDir(), "config");
        dir.mkdirs();
        File cacheFile = new File(dir, fileName);
        File etagFile = new File(dir, fileName + ".etag");
        byte[] cached = null;
        try {
            if (cacheFile.exists()) {
                cached = java.nio.file.Files.readAllBytes(cacheFile.toPath());
                for (ConfigListener listener : listeners) {
                    listener.onLoaded(url, cached, true);
                }
            }
            Request.Builder request = new Request.Builder().url(url);
            // The ETag is sent only when cached bytes were read, so a 304 always has a delivered
            // copy behind it.
            if (cached != null && etagFile.exists()) {
                request.header("If-None-Match", new String(java.nio.file.Files.readAllBytes(etagFile.toPath()), "UTF-8"));
            }
            try (Response response = manager.getNetworkManager().getOkHttpClient().newCall(request.build()).execute()) {
                if (response.code() == 304) {
                    for (ConfigListener listener : listeners) {
                        listener.onUnchanged(url);
                    }
                } else if (!response.isSuccessful() || response.body() == null) {
                    for (ConfigListener listener : listeners) {
                        listener.onFailed(url);
                    }
                } else {
                    byte[] body = response.body().bytes();
                    // A byte comparison catches servers that ignore If-None-Match, so an identical
                    // body still counts as unchanged.
                    if (cached != null && Arrays.equals(cached, body)) {
                        for (ConfigListener listener : listeners) {
                            listener.onUnchanged(url);
                        }
                    } else {
                        // The body is written before the ETag. When the answer has no ETag header,
                        // the old .etag file stays in place.
                        java.nio.file.Files.write(cacheFile.toPath(), body);
                        String etag = response.header("ETag");
                        if (etag != null) {
                            java.nio.file.Files.write(etagFile.toPath(), etag.getBytes("UTF-8"));
                        }
                        for (ConfigListener listener : listeners) {
                            listener.onLoaded(url, body, false);
                        }
                    }
                }
            }
        } catch (IOException e) {
            for (ConfigListener listener : listeners) {
                listener.onFailed(url);
            }
        } finally {
            done = true;
        }
    }
}
