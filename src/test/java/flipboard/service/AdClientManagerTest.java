/*
 * Checks the requests AdClientManager.INSTANCE sends to the stub ad server, and its brand-safety
 * key cache. query issues one ad query for topic/gardening at position "3", with the remaining
 * optional arguments null or zero, and blocks on the first emission. requests filters the server's
 * recorded requests by path prefix. INSTANCE is process-wide, so its advertising id state is reset
 * first and the cache test uses a URL unique to this run.
 */
package flipboard.service;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import flipboard.model.BrandSafetyKeys;
import flipboard.testing.AppTestBase;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AdClientManagerTest extends AppTestBase {

    private List<RecordedRequest> requests(String path) {
        return server.requests().stream().filter(r -> r.getPath().startsWith(path)).collect(Collectors.toList());
    }

    private void query() {
        // toBlocking().first() waits until the request has completed, so its recording can be read
        // straight away.
        AdClientManager.INSTANCE.adQuery("topic/gardening", null, null, 1, "3", null, null, null, null, 0,
                null, null, null, null, null, null, null).toBlocking().first();
    }

    @Test
    public void adRequestsCarryDeviceUserAndAgent() throws Exception {
        // The advertising id and attempt count are reset so the counts below start from zero.
        AdClientManager.INSTANCE.setAdvertisingId(null);
        AdClientManager.INSTANCE.setAdvertisingIdAttempts(0);
        manager.getSharedPreferences().edit().putBoolean("disable_ad_budgeting", true).commit();
        query();

        RecordedRequest request = requests("/query").get(0);
        HttpUrl url = request.getRequestUrl();
        assertEquals("topic/gardening", url.queryParameter("section_id"));
        assertEquals("3", url.queryParameter("ad_position"));
        // u100 is the signed-in user's id from the test content.
        assertEquals("u100", url.queryParameter("user_id"));
        assertEquals(manager.getUdid(), url.queryParameter("udid"));
        assertNotNull(url.queryParameter("device"));
        assertNotNull(url.queryParameter("model"));
        assertNotNull(url.queryParameter("ver"));
        assertEquals("true", url.queryParameter("disable_budgeting"));
        assertNotNull(request.getHeader("User-Agent"));
        assertEquals("application/json", request.getHeader("Accept"));
        assertEquals(1, server.recorded("adQuery").size());

        // Without Play services the advertising id lookup fails: counted, and given up after three tries.
        assertNull(url.queryParameter("advertising_id"));
        // One query made one failed lookup. Three more bring the count to 3, not 4, so lookups
        // stop after three tries.
        assertEquals(1, AdClientManager.INSTANCE.getAdvertisingIdAttempts());
        query();
        query();
        query();
        assertEquals(3, AdClientManager.INSTANCE.getAdvertisingIdAttempts());

        // Budgeting is sent only when disabled; impressions and clicks go to the same server.
        manager.getSharedPreferences().edit().putBoolean("disable_ad_budgeting", false).commit();
        AdClientManager.INSTANCE.adImpression("cv-9", "impression", 5L).toBlocking().first();
        AdClientManager.INSTANCE.adClick("cv-9", 6L).toBlocking().first();
        // With the preference now false, the impression request carries no disable_budgeting
        // parameter at all.
        assertNull(requests("/impression").get(0).getRequestUrl().queryParameter("disable_budgeting"));
        assertEquals("cv-9", server.recorded("adClick").get(0).get("value").getAsString());
    }

    @Test
    public void brandSafetyKeysAreFetchedOnceThroughTheCache() {
        // A URL of this test's own, so no earlier test has it in the cache.
        String url = server.url() + "brandsafety/default?test=" + System.nanoTime();
        BrandSafetyKeys keys = AdClientManager.INSTANCE.getBrandSafetyKeys(url).toBlocking().first();
        assertEquals("unsafe.example.net", keys.domains.get(0));
        assertTrue(keys.getRegexForLanguage("en").matcher("A Wreck at sea").find());
        // The English pattern matches "Wreck" inside a sentence but not "wrecked".
        assertFalse(keys.getRegexForLanguage("en").matcher("wrecked").find());
        assertNull(keys.getRegexForLanguage("de"));

        AdClientManager.INSTANCE.getBrandSafetyKeys(url).toBlocking().first();
        // The second call is answered from the cache, so the server saw one request.
        assertEquals(1, requests("/brandsafety/default").size());

        // Keys that are not there (an empty 404): no keys.
        assertNull(AdClientManager.INSTANCE.getBrandSafetyKeys(server.url() + "brandsafety/none").toBlocking().first());
    }
}
