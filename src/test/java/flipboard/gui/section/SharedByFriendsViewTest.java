package flipboard.gui.section;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharedByFriendsViewTest extends AppTestBase {

    @Test
    public void showsAvatarsOfFriendsWithAPictureAndALinkAndOpensTheirProfile() {
        SectionActivity activity = fromHome("Photography");
        // The web edition was shared by three friends; the one without a picture has no avatar but is counted.
        feedView(activity, "web-1");
        SharedByFriendsView view = (SharedByFriendsView) find(activity.sectionFragment.getView(), v -> v instanceof SharedByFriendsView);
        assertEquals(3, view.getChildCount());
        assertTrue(((TextView) view.getChildAt(0)).getText().toString().contains("3"));
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().equals("/images/ana.png")));

        view.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("flipboard/user/lee", opened.getStringExtra("sid"));

        // An album's photos, referred by its status, which has no friend's picture: no such line.
        feedView(activity, "album-1").findViewById(R.id.title).performClick();
        SectionActivity album = next(activity, SectionActivity.class);
        await(() -> album.sectionFragment.presenter.hasRegularGroup());
        feedView(album, "album-1-a");
        assertNull(find(album.sectionFragment.getView(), v -> v instanceof SharedByFriendsView));
    }
}
