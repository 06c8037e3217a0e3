package flipboard.gui.section;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import flipboard.activities.SectionActivity;
import flipboard.service.AdClientManagerTest;
import flipboard.service.AdManager;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;

public class AdPageAdvanceActionTest extends AppTestBase {

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aFullPageAdNextToAnUnsafePageMovesOnAndLogsIt() throws Exception {
        loadSection("topic/safety");
        SectionActivity activity = build(SectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SectionActivity.class).putExtra("sid", "topic/safety")).setup().get();

        // Entering the feed asks for an ad; the full-page ad aims at page 2, whose page holds the "hazard" item.
        await(() -> server.recorded("adMetric").stream().anyMatch(m -> "unsafe-1".equals(m.get("metric").getAsString())));
        assertEquals("topic/safety", server.recorded("adQuery").get(0).get("section_id").getAsString());
        AdManager ads = (AdManager) field(activity.sectionFragment.presenter, "adManager");
        AdManager.AdHolder holder = (AdManager.AdHolder) field(ads, "pendingFullPage");
        await(() -> holder.ad.getPage() == 4);
        assertEquals(0, server.recorded("adImpression").size());
    }

    @Test
    public void aFullPageAdShowsItsAssetOnItsPage() {
        openFeed("topic/birds");
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().equals("/images/ad.png")));
    }
}
