/*
 * Holds one ad parsed from the ad server's JSON, with field names matching its keys. It also holds
 * client-only state: the loaded native ad, each asset's drawable and the page the ad is placed on.
 * The helpers sort the ad into a no-ad marker, a native item or a third-party network ad, and pick
 * the full-page asset that best fits a screen. Gson skips transient fields, so that state is lost
 * on any trip through JSON.
 */
package flipboard.model;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ad from the ad server: a native item or a full-page asset ad.
 */
public class Ad {
    public static final String TYPE_NO_AD = "no-ad";
    private static final List<String> THIRD_PARTY_NETWORK_TYPES = Arrays.asList("native_mopub", "native_admob", "native_inmobi");

    public String ad_type;
    public String click_value;
    public List<String> click_tracking_urls;
    public String placement_id;
    public String dfp_unit_id;
    public String dfp_template_id;
    public String brandsafety;
    public FeedItem item;
    public List<Asset> assets = new ArrayList<>();
    public int min_items_before_shown;
    public int min_pages_before_shown;
    public List<CompanionAds> companion_ads;
    public AdMetricValues metric_values;
    public transient NativeCustomTemplateAd dfpAd;
    private transient int page;

    public static class Asset {
        public String dfp_asset_id;
        public String url;
        public int width;
        public int height;
        public boolean allowLetterbox;
        public List<HotSpot> hot_spots = new ArrayList<>();
        public transient Drawable drawable;
    }

    public static class HotSpot {
        public String click_url;
        public String click_value;
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    public boolean isNoAd() {
        return TYPE_NO_AD.equals(ad_type);
    }

    public boolean isNative() {
        return item != null;
    }

    public boolean isValid() {
        // The ad is usable when it has a native item or at least one asset. A no-ad response with
        // neither is invalid.
        return item != null || (assets != null && !assets.isEmpty());
    }

    public boolean isThirdPartyNetworkAd() {
        return ad_type != null && THIRD_PARTY_NETWORK_TYPES.contains(ad_type);
    }

    /**
     * The asset whose aspect ratio is closest to width x height; with letterboxOnly set, only
     * assets that allow letterboxing are considered.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean letterboxOnly) {
        // A zero or negative target size gives null instead of dividing by zero.
        if (assets == null || width <= 0 || height <= 0) return null;
        float target = (float) width / height;
        Asset best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Asset asset : assets) {
            // Assets with no size are skipped, so if no asset has a size the result is null.
            if (asset.width <= 0 || asset.height <= 0 || (letterboxOnly && !asset.allowLetterbox)) continue;
            // For a 1080x1920 screen the target is 0.5625. A 640x1136 asset differs by about
            // 0.0009 and beats a 768x1024 asset at 0.1875. On a tie the earlier asset is kept,
            // because the comparison is strict.
            float diff = Math.abs((float) asset.width / asset.height - target);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = asset;
            }
        }
        return best;
    }
}
