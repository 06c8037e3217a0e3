/*
 * Loads the gardening topic section from the test server and opens comments for one of its items
 * from a detail screen. It then builds the comments screen from the intent that call started and
 * checks the newest recorded usage event: its action, its category and each field of its data
 * block.
 */
package flipboard.toolbox.usage;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

import flipboard.activities.CommentsActivity;
import flipboard.activities.DetailActivity;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.SectionLoader;
import flipboard.testing.AppTestBase;
import flipboard.util.SocialHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class UsageEventTest extends AppTestBase {

    @Test
    public void openingCommentsSendsTheViewEventWithItsFields() {
        Section section = manager.getAccountStore().getSectionById("topic/gardening", null, null, null, null);
        SectionLoader.load(section, 0);
        // The wait lets the load fill the section, so findItemById can find item-1.
        await(() -> !section.items.isEmpty());
        FeedItem item = section.findItemById("item-1");
        DetailActivity host = build(DetailActivity.class).setup().get();
        SocialHelper.openComments(item, section, host, "detail");
        // Robolectric records started activities without launching them, so the intent is taken
        // from the shadow and the comments screen is built from it by hand.
        Intent intent = shadowOf(host).getNextStartedActivity();
        build(CommentsActivity.class, intent).setup();

        await(() -> !server.recorded("usage").isEmpty());
        List<JsonObject> events = server.recorded("usage");
        // Earlier steps may also record usage events, so only the newest one is checked.
        JsonObject event = events.get(events.size() - 1);
        assertEquals("social_card_view", event.get("event_action").getAsString());
        assertEquals("item", event.get("event_category").getAsString());
        JsonObject data = event.getAsJsonObject("data");
        assertEquals("detail", data.get("nav_from").getAsString());
        assertEquals("item-1", data.get("item_id").getAsString());
        assertEquals("topic/gardening", data.get("section_id").getAsString());
        assertEquals("https://news.example.com/garlic", data.get("url").getAsString());
        assertFalse(data.has("service"));
    }
}
