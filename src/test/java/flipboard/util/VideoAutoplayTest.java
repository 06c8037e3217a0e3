/*
 * Robolectric tests that check two things: video autoplay follows the user's setting on Wi-Fi but
 * is off on mobile data, and each video item opens in the player chosen for its type. The network
 * helper fakes the active connection that later autoplay checks read. The find helper walks a view
 * tree to reach widgets to tap. openFromComments opens an item's comments screen, taps its preview
 * and returns the intent that was started.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import flipboard.activities.CommentsActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.SettingsActivity;
import flipboard.gui.SocialItemPreview;
import flipboard.service.Section;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoAutoplayTest extends AppTestBase {

    /**
     * Sets the shadowed connectivity service to report a connected, available network of the given
     * type, so later isAutoplayEnabled calls see that type.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    @Test
    public void autoplayFollowsTheSettingOffMobileData() {
        network(ConnectivityManager.TYPE_WIFI);
        // Removing the key puts the preference back to its default, which the next assertion
        // expects to be enabled on Wi-Fi.
        manager.getSharedPreferences().edit().remove(VideoAutoplay.INSTANCE.getAUTOPLAY_PREF_KEY()).commit();
        assertTrue(VideoAutoplay.INSTANCE.isAutoplayEnabled());

        // The user turns autoplay off in the settings screen.
        SettingsActivity settings = build(SettingsActivity.class).setup().get();
        // find returns the first CheckBox in depth-first order, so this relies on the autoplay box
        // being the first checkbox in the settings layout.
        CheckBox box = find(settings.getWindow().getDecorView(), CheckBox.class);
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(VideoAutoplay.INSTANCE.isAutoplayEnabled());
        // The ad query of a feed opened now says videos do not autoplay.
        loadSection("topic/safety");
        build(flipboard.activities.SectionActivity.class, new Intent().putExtra("sid", "topic/safety")).setup();
        // Waits for the first recorded ad query before the assertion below reads its field.
        await(() -> !server.recorded("adQuery").isEmpty());
        assertEquals("false", server.recorded("adQuery").get(0).get("auto_play_video").getAsString());
        // Turning the setting back on means the mobile-data assertion below fails only because of
        // the network type, not because of the setting.
        box.performClick();
        assertTrue(VideoAutoplay.INSTANCE.isAutoplayEnabled());

        // On mobile data autoplay is off whatever the setting says.
        network(ConnectivityManager.TYPE_MOBILE);
        assertFalse(VideoAutoplay.INSTANCE.isAutoplayEnabled());
    }

    /**
     * Searches depth-first, checking each view before its children, and returns the first match in
     * child order. It returns the view itself if it matches, and null if nothing in the tree does.
     */
    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Each call builds a new activity, so a preference changed between calls takes effect. It
     * returns null if tapping the preview starts nothing.
     */
    private Intent openFromComments(Section section, String itemId) {
        CommentsActivity activity = build(CommentsActivity.class, CommentsActivity.createIntent(
                RuntimeEnvironment.getApplication(), section, section.findItemById(itemId), "feed")).setup().get();
        find(activity.getWindow().getDecorView(), SocialItemPreview.class).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aVideoOpensInThePlayerPickedForIt() {
        Section section = loadSection("topic/video");

        // An H.264 file plays natively, tapped in a feed.
        SectionActivity magazine = fromHome("Weekend Projects");
        feedView(magazine, "mag-video-1").performClick();
        Intent mp4 = shadowOf(magazine).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mp4.getAction());
        assertEquals("video/mp4", mp4.getType());
        assertEquals("https://cdn.example.com/planing.mp4", mp4.getDataString());
        assertEquals("native", VideoAutoplay.INSTANCE.videoTypeToString(VideoAutoplay.INSTANCE.getVideoType(section.findItemById("vid-1"))));

        // youtube.com: the web page by default, the YouTube app in player mode 1.
        Intent youtube = openFromComments(section, "vid-2");
        assertNull(youtube.getPackage());
        assertEquals("https://www.youtube.com/watch?v=knots", youtube.getDataString());
        // Player mode 1 sends youtube.com links to the YouTube app package. Mode 2 changes the
        // item's reported type to YOUTUBE_API.
        manager.getSharedPreferences().edit().putInt(YouTubeSettings.PLAYER_MODE_PREF_KEY, 1).commit();
        assertEquals("com.google.android.youtube", openFromComments(section, "vid-2").getPackage());
        manager.getSharedPreferences().edit().putInt(YouTubeSettings.PLAYER_MODE_PREF_KEY, 2).commit();
        assertEquals(VideoAutoplay.VideoType.YOUTUBE_API, VideoAutoplay.INSTANCE.getVideoType(section.findItemById("vid-2")));

        // Any other site: its video page (preferred over the source URL) in a web view.
        Intent page = openFromComments(section, "vid-3");
        // A null MIME type means the page opens as a plain web URL, unlike the typed video/mp4
        // intent above.
        assertNull(page.getType());
        assertEquals("https://clips.example.org/scoring", page.getDataString());
        assertEquals(VideoAutoplay.VideoType.WEBVIEW, VideoAutoplay.INSTANCE.getVideoType(section.findItemById("vid-3")));
    }
}
