/*
 * Per section, keeps at most one full-page ad waiting, fetched from the ad server. requestAd
 * allows one query in flight and only while nothing waits; each loaded ad goes to the onAd
 * callback, and non-native ones become the waiting full-page ad. getNextAd gives the waiting ad a
 * page and an asset for the screen size; onAdPlaced clears it, records when it was placed and
 * queries for the next. The static methods send clicks, impressions, metrics and tracking pings in
 * the background, logging or ignoring failures.
 */
package flipboard.service;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import flipboard.activities.ArticleHost;
import flipboard.model.Ad;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.util.Log;
import flipboard.util.NativeAdHelper;
import flipboard.util.VideoAutoplay;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Request;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Requests ads for one section from the ad server and hands them to the section's presenter; static helpers report
 * clicks, impressions and metrics.
 */
public class AdManager {

    public static final Log log = Log.getLog("ads");

    /**
     * Placement time per ad, read by trackAdMetric to compute its delay; weak keys let entries go
     * once an Ad is no longer referenced, and the wrapper synchronizes each access.
     */
    private static final Map<Ad, Long> placedAt = Collections.synchronizedMap(new WeakHashMap<Ad, Long>());

    public interface AdPointProvider {
        Point getSize();
    }

    public static class AdHolder {
        public Ad ad;
        public Ad.Asset asset;
        public BrandSafetyKeys brandSafetyKeys;

        public AdHolder(Ad ad) {
            this.ad = ad;
        }

        public AdHolder(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }
    }

    private final String sectionId;
    private final AdPointProvider sizeProvider;
    private final Function1<AdHolder, Unit> onAd;
    private AdHolder pendingFullPage;
    /**
     * True while an ad query is outstanding; keeps requestAd from starting a second.
     */
    private boolean requesting;
    /**
     * Set by getNextAd and through setLoadingFullPageAd; while true, shouldPlaceFullPageAd answers
     * false.
     */
    private boolean loadingFullPageAd;
    /**
     * Count of ads received, sent with each query.
     */
    private int adsLoaded;
    /**
     * Page of the last placed ad; -1 before any, so the first ad's lower bound is page 0 plus its
     * gap.
     */
    private int lastAdPage = -1;

    private AdManager(String sectionId, AdPointProvider sizeProvider, Function1<AdHolder, Unit> onAd) {
        this.sectionId = sectionId;
        this.sizeProvider = sizeProvider;
        this.onAd = onAd;
    }

    public static AdManager create(String sectionRemoteId, AdPointProvider sizeProvider, Function1<AdHolder, Unit> onAd) {
        return new AdManager(sectionRemoteId, sizeProvider, onAd);
    }

    /** Items of the section after the last ad item. */
    public synchronized int itemsSinceLastAd() {
        // Reads the section from the account store; an unknown section counts as 0.
        Section section = FlipboardManager.getInstance().getAccountStore().getSection(sectionId);
        if (section == null) {
            return 0;
        }
        int count = 0;
        // The counter restarts at each ad or native-ad item, so for items [a, ad, b, c] the result
        // is 2.
        for (FeedItem item : section.items) {
            if (section.isAdItem(item) || item.isNativeAd()) {
                count = 0;
            } else {
                count++;
            }
        }
        return count;
    }

    public synchronized boolean shouldPlaceFullPageAd() {
        return pendingFullPage != null && !loadingFullPageAd;
    }

    /** Hands out the waiting full-page ad (it waits until placed), aimed at a page after pageIndex and the last placed ad; with none waiting, asks the server for one. */
    public synchronized AdHolder getNextAd(int pageIndex, int pageNumber, Object extra) {
        // With nothing waiting, returns null and starts a query for pageNumber, which is skipped
        // if one is running.
        AdHolder holder = pendingFullPage;
        if (holder == null) {
            requestAd(pageNumber);
            return null;
        }
        loadingFullPageAd = true;
        // The page is set once; a failed brand-safety check moves it on and the ad waits for its next try.
        if (holder.ad.getPage() == 0) {
            // E.g. pageIndex 5, lastAdPage 3, min_pages_before_shown 0: max(5, 4) + max(1, 0) = 6;
            // the gap is at least one page.
            holder.ad.setPage(Math.max(pageIndex, lastAdPage + 1) + Math.max(1, holder.ad.min_pages_before_shown));
        }
        // The asset is chosen once, for the size reported at that moment.
        if (holder.asset == null) {
            Point size = sizeProvider.getSize();
            holder.asset = holder.ad.getBestAssetToDisplay(size.x, size.y, false);
        }
        return holder;
    }

    public void onAdPlaced(AdHolder holder) {
        synchronized (this) {
            // A holder other than the waiting one still updates lastAdPage and triggers the next
            // query.
            if (pendingFullPage == holder) {
                pendingFullPage = null;
            }
            lastAdPage = holder.ad.getPage();
        }
        // Recorded outside the lock; the map synchronizes itself.
        placedAt.put(holder.ad, System.currentTimeMillis());
        // The impression goes only for ads with a click value; failures are logged.
        if (holder.ad.click_value != null) {
            AdClientManager.INSTANCE.adImpression(holder.ad.click_value, "impression", System.currentTimeMillis())
                    .subscribeOn(Schedulers.io())
                    .subscribe(r -> {
                    }, e -> log.warning("impression failed: %s", e));
        }
        // The next query is made for the page of the ad just placed.
        requestAd(holder.ad.getPage());
    }

    public synchronized void setLoadingFullPageAd(boolean loading) {
        loadingFullPageAd = loading;
    }

    public AdManager adState() {
        return this;
    }

    private synchronized void requestAd(int page) {
        // Skips when a query runs or a full-page ad already waits, so at most one waits.
        if (requesting || pendingFullPage != null) {
            return;
        }
        requesting = true;
        // adsLoaded goes along as the count of ads already received, with the autoplay setting as
        // a string.
        AdClientManager.INSTANCE.adQuery(sectionId, null, null, 1, String.valueOf(page), null, null, null, null, adsLoaded,
                null, null, null, null, null, null, String.valueOf(VideoAutoplay.INSTANCE.isAutoplayEnabled()))
                .subscribeOn(Schedulers.io())
                .flatMap(flint -> flint.ads == null || flint.ads.isEmpty()
                        ? Observable.<AdHolder>empty() : NativeAdHelper.INSTANCE.loadAds(flint.ads))
                .subscribe(holder -> {
                    synchronized (AdManager.this) {
                        // requesting is cleared at the first emitted ad, on error and on
                        // completion; an answer with no ads completes at once and only clears it.
                        requesting = false;
                        // A no-ad answer is neither counted in adsLoaded nor passed to onAd.
                        if (holder.ad.isNoAd()) {
                            return;
                        }
                        adsLoaded++;
                        // Native ads reach onAd but never wait as full-page ads.
                        if (!holder.ad.isNative()) {
                            pendingFullPage = holder;
                        }
                    }
                    // The callback runs outside the lock.
                    onAd.invoke(holder);
                }, error -> {
                    synchronized (AdManager.this) {
                        requesting = false;
                    }
                    log.info("ad request failed: %s", error);
                }, () -> {
                    synchronized (AdManager.this) {
                        requesting = false;
                    }
                });
    }

    /** Opens the ad's click-through: app links in the app, anything else in the browser. */
    public static void handleClick(ArticleHost host, Section section, Ad ad, String clickUrl) {
        // A null URL does nothing.
        if (clickUrl == null) {
            return;
        }
        Uri uri = Uri.parse(clickUrl);
        // The app's URL handler is tried first; when it reports false, the URI goes to an
        // ACTION_VIEW intent.
        if (!FlipboardUrlHandler.open(host, uri, "ad", null)) {
            host.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public static void trackClick(String clickValue, List<String> clickTrackingUrls, Ad ad) {
        // The two parts are independent: the click value goes to the ad server, and each tracking
        // URL is pinged.
        if (clickValue != null) {
            AdClientManager.INSTANCE.adClick(clickValue, System.currentTimeMillis())
                    .subscribeOn(Schedulers.io())
                    .subscribe(r -> {
                    }, e -> log.warning("click failed: %s", e));
        }
        if (clickTrackingUrls != null) {
            for (String url : clickTrackingUrls) {
                ping(url);
            }
        }
    }

    public static void trackAdMetric(String metricValue, Ad ad, boolean engagement) {
        if (metricValue == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Delay is the time since onAdPlaced recorded this ad, or 0 when it was never recorded or
        // ad is null.
        Long placed = ad != null ? placedAt.get(ad) : null;
        // engagement sends a count of 1; otherwise the count is null.
        sendMetric(metricValue, now, placed != null ? now - placed : 0L, null, engagement ? 1 : null, null);
    }

    public static void trackViewed(String viewedMetric, long elapsedMs, Integer glommConfirmed, Integer expandMode) {
        if (viewedMetric != null) {
            // Unlike trackAdMetric, the delay is the caller's elapsed time.
            sendMetric(viewedMetric, System.currentTimeMillis(), elapsedMs, glommConfirmed, null, expandMode);
        }
    }

    public static void trackDisplay(String displayMetric, Ad ad, boolean engagement) {
        trackAdMetric(displayMetric, ad, engagement);
    }

    private static void sendMetric(String metric, long sent, long delay, Integer glommConfirmed, Integer engagementCount, Integer expandMode) {
        AdClientManager.INSTANCE.adMetric(metric, sent, delay, glommConfirmed, engagementCount, expandMode)
                .subscribeOn(Schedulers.io())
                .subscribe(r -> {
                }, e -> log.warning("metric failed: %s", e));
    }

    private static void ping(String url) {
        // Only absolute http or https URLs are requested; null and anything else are dropped.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        FlipboardManager.getInstance().getNetworkManager().getOkHttpClient()
                .newCall(new Request.Builder().url(url).build())
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, java.io.IOException e) {
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                        // Closing the response frees its connection; the body is never read and
                        // failures are ignored.
                        response.close();
                    }
                });
    }
}
