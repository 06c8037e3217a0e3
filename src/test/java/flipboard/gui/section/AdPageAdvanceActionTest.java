package flipboard.gui.section;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import flipboard.activities.SectionActivity;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;

public class AdPageAdvanceActionTest extends AppTestBase {

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFullPageAdNextToAnUnsafePageMovesOnAndLogsIt() {
        loadSection("topic/safety");
        SectionActivity activity = build(SectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SectionActivity.class).putExtra("sid", "topic/safety")).setup().get();

        // Entering the feed asks for an ad; the full-page ad aims at page 2, whose page holds the "hazard" item, and moves on.
        // Tried again, it is placed once its neighbours are safe; the next ad keeps its distance from it.
        await(() -> adPages(activity).size() == 1);
        // flipping on lays out the pages beyond
        ((android.support.v4.view.ViewPager) activity.sectionFragment.getView()).setCurrentItem(3, false);
        await(() -> adPages(activity).size() == 2);
        assertEquals("topic/safety", server.recorded("adQuery").get(0).get("section_id").getAsString());
        assertEquals("unsafe-1", server.recorded("adMetric").get(0).get("metric").getAsString());
        assertEquals(Arrays.asList(4, 6), adPages(activity));
        assertEquals(2, server.recorded("adImpression").size());
    }

    private static List<Integer> adPages(SectionActivity activity) {
        List<Integer> pages = new ArrayList<>();
        List<?> groups = (List<?>) field(activity.sectionFragment.presenter, "groups");
        for (int i = 0; i < groups.size(); i++) {
            if (((FeedGroup) groups.get(i)).getGroupType() == FeedGroup.GroupType.AD) {
                pages.add(i);
            }
        }
        return pages;
    }

    @Test
    public void aFullPageAdShowsItsAssetOnItsPage() {
        openFeed("topic/birds");
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().equals("/images/ad.png")));
    }
}
