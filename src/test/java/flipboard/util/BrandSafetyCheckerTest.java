package flipboard.util;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import flipboard.json.JsonParser;
import flipboard.model.Ad;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.service.AdClientManager;
import flipboard.service.Section;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BrandSafetyCheckerTest extends AppTestBase {

    @Test
    public void feedItemsAreCheckedAgainstTheFetchedKeys() {
        Section section = loadSection("topic/safety");
        BrandSafetyKeys keys = AdClientManager.INSTANCE.getBrandSafetyKeys(server.url() + "brandsafety/default").toBlocking().first();
        Ad ad = new Ad();

        // A keyword as a word in the title (any case), a listed domain in the source: unsafe. Items
        // missing texts (no excerpt, author or caption) are checked on what they have.
        assertTrue(BrandSafetyChecker.INSTANCE.isBrandSafe(section.findItemById("safe-1"), ad, keys));
        assertFalse(BrandSafetyChecker.INSTANCE.isBrandSafe(section.findItemById("safe-5"), ad, keys));
        assertFalse(BrandSafetyChecker.INSTANCE.isBrandSafe(section.findItemById("safe-8"), ad, keys));

        // An item without an id is never safe.
        FeedItem noId = JsonParser.parse("{\"title\": \"Bean poles\"}", FeedItem.class);
        assertFalse(BrandSafetyChecker.INSTANCE.isBrandSafe(noId, ad, keys));

        // A language without keywords: only the domains decide.
        FeedItem french = JsonParser.parse("{\"id\": \"fr-1\", \"title\": \"Hazard au jardin\", \"language\": \"fr,en\"}", FeedItem.class);
        assertTrue(BrandSafetyChecker.INSTANCE.isBrandSafe(french, ad, keys));

        // A page with an unsafe item fails as a whole; a safe page completes.
        AtomicReference<Object> unsafe = new AtomicReference<>();
        AtomicReference<Object> safe = new AtomicReference<>();
        BrandSafetyChecker.checkItemsAsync(Arrays.asList(section.findItemById("safe-4"), section.findItemById("safe-5")), ad, keys)
                .subscribe(() -> unsafe.set("completed"), unsafe::set);
        BrandSafetyChecker.checkItemsAsync(Arrays.asList(section.findItemById("safe-1"), section.findItemById("safe-2")), new Ad(), keys)
                .subscribe(() -> safe.set("completed"), safe::set);
        await(() -> unsafe.get() != null && safe.get() != null);
        assertTrue(unsafe.get() instanceof IllegalArgumentException);
        assertEquals("completed", safe.get());
    }
}
