package flipboard.gui.section;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import flipboard.activities.DetailActivity;
import flipboard.service.Section;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharedByFriendsViewTest extends AppTestBase {

    @Test
    public void showsAvatarsOfFriendsWithAPictureAndALinkAndOpensTheirProfile() {
        Section section = loadSection("topic/photography");
        DetailActivity activity = build(DetailActivity.class).setup().get();
        SharedByFriendsView view = new SharedByFriendsView(activity);
        // friend-3 has no picture and the album status no author image: they are left out.
        view.setItems(Arrays.asList(section.findItemById("friend-1"), section.findItemById("friend-2"),
                section.findItemById("friend-3"), section.findItemById("album-1")));
        view.setItems(Arrays.asList(section.findItemById("friend-1"), section.findItemById("friend-2"),
                section.findItemById("friend-3"), section.findItemById("album-1")));
        assertEquals(3, view.getChildCount());
        assertTrue(((TextView) view.getChildAt(0)).getText().toString().contains("2"));
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().equals("/images/ana.png")));

        view.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("flipboard/user/lee", opened.getStringExtra("sid"));
    }
}
