/*
 * Checks how ads are obtained. An AdManager for the safety topic, with nothing waiting, queries
 * the server; the ad networks answer with no fill, so it delivers the server's full-page ad with
 * its brand-safety keys. NativeAdHelper.loadAds turns every ad it cannot use into a no-ad and
 * keeps the one usable ad first.
 */
package flipboard.util;

import android.graphics.Point;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.service.AdClientManagerTest;
import flipboard.service.AdManager;
import flipboard.testing.AppTestBase;
import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class NativeAdHelperTest extends AppTestBase {

    /**
     * Counts every request the server has seen whose path starts with the prefix.
     */
    private long brandSafetyRequests(String path) {
        return server.requests().stream().filter(r -> r.getPath().startsWith(path)).count();
    }

    @Test
    public void aPlacementFallsBackFromTheSdksToTheServerAdWithItsKeys() throws Exception {
        List<AdManager.AdHolder> received = new CopyOnWriteArrayList<>();
        // The size supplier always answers 300x600, and each delivered holder is collected into a
        // thread-safe list, since delivery may come from another thread.
        AdManager ads = AdManager.create("topic/safety", () -> new Point(300, 600), holder -> {
            received.add(holder);
            return Unit.INSTANCE;
        });

        // No ad yet: the server is asked; Facebook and DFP answer no fill, so the server's own ad comes first.
        assertNull(ads.getNextAd(0, 0, null));
        // The first getNextAd returned null but started the query; the holder arrives later
        // through the callback.
        await(() -> !received.isEmpty());
        AdManager.AdHolder holder = received.get(0);
        assertEquals("full-page", holder.ad.ad_type);
        assertEquals("topic/safety", server.recorded("adQuery").get(0).get("section_id").getAsString());
        assertEquals("unsafe.example.net", holder.brandSafetyKeys.domains.get(0));

        // The waiting full-page ad is handed out for a page after the current one, with the asset that fits.
        AdManager.AdHolder next = ads.getNextAd(1, 1, null);
        // Asked with (1, 1), the manager returns the waiting holder as the same instance, now on
        // page 3, with the 300-wide asset that fits the supplied 300x600 size.
        assertSame(holder, next);
        assertEquals(3, next.ad.getPage());
        assertEquals(300, next.asset.width);
    }

    @Test
    public void unknownSdkAndKeylessAdsBecomeNoAds() {
        // Four ads are set up: a Facebook native ad with only a placement id, a MoPub native ad
        // with an item, a native ad whose brand-safety URL points at brandsafety/none, and a
        // native ad with an item id and a blank brand-safety URL.
        Ad facebook = new Ad();
        facebook.ad_type = "native_facebook";
        facebook.placement_id = "fb-2";
        Ad mopub = new Ad();
        mopub.ad_type = "native_mopub";
        mopub.item = new FeedItem();
        Ad missingKeys = new Ad();
        missingKeys.ad_type = "native";
        missingKeys.item = new FeedItem();
        missingKeys.brandsafety = server.url() + "brandsafety/none";
        Ad plain = new Ad();
        plain.ad_type = "native";
        plain.item = new FeedItem();
        plain.item.setId("native-1");
        plain.brandsafety = " ";

        List<AdManager.AdHolder> loaded = new CopyOnWriteArrayList<>();
        NativeAdHelper.INSTANCE.loadAds(Arrays.asList(facebook, mopub, missingKeys, plain)).subscribe(loaded::add);
        await(() -> !loaded.isEmpty());
        AdManager.AdHolder first = loaded.get(0);
        // No-ads sort last; the one good ad comes first, with no keys fetched for a blank URL.
        assertSame(plain, first.ad);
        // The blank brand-safety URL of the good ad is never fetched, so its holder has no keys.
        assertNull(first.brandSafetyKeys);
        assertEquals(Ad.TYPE_NO_AD, facebook.ad_type);
        assertEquals(Ad.TYPE_NO_AD, mopub.ad_type);
        assertEquals(Ad.TYPE_NO_AD, missingKeys.ad_type);
        assertEquals(FeedItem.TYPE_NATIVE_AD, plain.item.getType());
        assertNotNull(plain.item.getRefersTo());
        // The keyless ad's URL was fetched exactly once, even though it ended as a no-ad.
        assertEquals(1, brandSafetyRequests("/brandsafety/none"));
    }
}
