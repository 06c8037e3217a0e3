package flipboard.gui.section;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import flipboard.activities.DetailActivity;
import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
        SectionActivity activity = follow("topic/safety", "Safety");

        // Entering the feed asks for an ad; the full-page ad aims at page 2, whose page holds the "hazard" item, and moves on.
        // Tried again, it is placed once its neighbours are safe; the next ad keeps two content pages from it, and
        // moves on past the unsafe item, which goes on a later page than the one after the ad.
        await(() -> adPages(activity).size() == 1);
        // flipping on lays out the pages beyond
        ((ViewPager) activity.sectionFragment.getView()).setCurrentItem(4, false);
        await(() -> adPages(activity).size() == 2);
        assertEquals("topic/safety", server.recorded("adQuery").get(0).get("section_id").getAsString());
        assertEquals("unsafe-1", server.recorded("adMetric").get(0).get("metric").getAsString());
        assertEquals(Arrays.asList(4, 8), adPages(activity));
        assertEquals(2, server.recorded("adImpression").size());
        feedView(activity, "safe-13");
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

    /** The user follows the topic (its first page kept from an earlier visit, so pages are laid out alike) and opens it from the home. */
    private SectionActivity follow(String sid, String title) {
        manager.getAccountStore().follow(loadSection(sid));
        return fromHome(title);
    }

    private void awaitClick(String value, String tracking) {
        await(() -> server.recorded("adClick").stream().anyMatch(c -> value.equals(c.get("value").getAsString()))
                && server.requests().stream().anyMatch(r -> r.getPath().equals(tracking)));
    }

    @Test
    public void aTapOnAFullPageAdOrANativeAdsCardOpensItsClickUrlAndSendsTheClick() {
        SectionActivity birds = follow("topic/birds", "Birds");
        await(() -> adPages(birds).size() == 1);
        ViewPager pager = (ViewPager) birds.sectionFragment.getView();
        pager.setCurrentItem(adPages(birds).get(0), false);
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().equals("/images/ad.png")));
        find(pager, v -> v.getClass() == ImageView.class && v.hasOnClickListeners()).performClick();
        assertEquals("https://ads.example.com/birds", shadowOf(birds).getNextStartedActivity().getDataString());
        awaitClick("cv-2", "/track/birds");
        // An ad with no brand-safety keys is placed at once, and its impression is sent.
        await(() -> server.recorded("adImpression").size() == 1);

        // The native ad's card shows the ad's item; a tap opens it, and its click-out button opens the ad's page.
        SectionActivity trails = follow("topic/trails", "Trails");
        await(() -> trails.currentSection.findItemById("ad-nv") != null);
        View card = feedView(trails, "ad-nv");
        assertEquals("Boots for wet trails", ((TextView) card.findViewById(R.id.title)).getText().toString());
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().equals("/images/boots.png")));
        card.performClick();
        DetailActivity detail = next(trails, DetailActivity.class);
        find(detail.getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals("Shop boots")).performClick();
        assertEquals("https://shop.example.com/boots", shadowOf(detail).getNextStartedActivity().getDataString());
        awaitClick("cv-3", "/track/boots");
    }
}
