/*
 * Robolectric tests for the section feed screen, built straight from an intent with a section id.
 * One helper loads a section and waits for an exact item count, and another gathers post titles
 * from a view tree. The tests check the feed request and the rendered pages, the delayed finishing
 * of other section screens, and what the pagebox, audio and album items open when tapped. The
 * audio test plays a Robolectric-shadowed media file in the app's player and pauses it from the
 * player screen.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.section.item.SectionPostItemView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.AudioPlayer;
import flipboard.service.Section;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SectionActivityTest extends AppTestBase {

    /**
     * Explicit intent carrying the section id in sid and a test value for flipboard_nav_from.
     */
    static Intent sectionIntent(String sid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SectionActivity.class);
        intent.putExtra("sid", sid);
        intent.putExtra("flipboard_nav_from", "test");
        return intent;
    }

    /**
     * Loads the section first, then waits until the feed is non-null and holds exactly itemCount
     * items; any other count keeps the wait going.
     */
    SectionActivity openLoaded(String sid, int itemCount) {
        loadSection(sid);
        SectionActivity activity = build(SectionActivity.class, sectionIntent(sid)).setup().get();
        await(() -> activity.getFeedItems() != null && activity.getFeedItems().size() == itemCount);
        return activity;
    }

    /**
     * Depth-first; a SectionPostItemView adds its title and is not searched further, other groups
     * are searched child by child, and leaf views are ignored.
     */
    private static void collectTitles(View view, List<String> titles) {
        if (view instanceof SectionPostItemView) {
            titles.add(((TextView) view.findViewById(R.id.title)).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTitles(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    @Test
    public void opensTheSectionFromItsIdAndShowsItsItemsOnPages() {
        SectionActivity activity = openLoaded("topic/gardening", 5);
        // The feed fragment is looked up by its "section" tag.
        SectionFragment fragment = (SectionFragment) activity.getSupportFragmentManager().findFragmentByTag("section");
        // The first feed request must name the opened section in its section parameter.
        assertEquals("topic/gardening", server.requests().stream().filter(r -> r.getPath().contains("sections/feed"))
                .findFirst().get().getRequestUrl().queryParameter("section"));
        ViewPager pager = (ViewPager) fragment.getView();
        // At least two pages are needed before the first two child views are searched for titles.
        await(() -> pager.getAdapter().getCount() >= 2);
        List<String> titles = new ArrayList<>();
        collectTitles(pager.getChildAt(0), titles);
        collectTitles(pager.getChildAt(1), titles);
        // The collected titles are the failure message, so a failure shows what was actually
        // rendered.
        assertTrue(titles.toString(), titles.contains("Planting garlic in the autumn"));
        // Images on the pages load from the fake server, so the test waits for the garlic image to
        // be requested.
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().equals("/images/garlic.png")));
    }

    @Test
    public void aSectionScreenAskedToFinishTheOthersDoesSoAfterItsDelay() {
        SectionActivity first = build(SectionActivity.class, sectionIntent("topic/gardening")).setup().get();
        Intent intent = sectionIntent("mag/m1").putExtra("should_finish_other_section_activites", true);
        SectionActivity second = build(SectionActivity.class, intent).setup().get();
        // At 100 ms the first screen is still open; by 350 ms in total it is finishing, so the
        // delay falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(first.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(first.isFinishing());
        assertFalse(second.isFinishing());
        // The finishing screen removes the extra from its own intent and stays open.
        assertFalse(second.getIntent().hasExtra("should_finish_other_section_activites"));
    }

    @Test
    public void pageboxAudioAndAlbumButtonsOpenWhatTheyName() {
        SectionActivity activity = openLoaded("topic/photography", 5);
        // The pagebox title opens the magazine it links to as a new section screen.
        feedView(activity, "pagebox-1").findViewById(R.id.title).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("mag/m1", started.getStringExtra("sid"));

        // The audio item plays in the app's player, which the player screen shows and pauses.
        String audio = server.url() + "audio/dawn.mp3";
        // The shadowed player sees a 60000 ms file with no preparation delay, so playback can
        // start as soon as it is asked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        feedView(activity, "audio-1").findViewById(R.id.audio_controls).performClick();
        // The player screen is built from the intent the audio tap started.
        AudioPlayerActivity player = build(AudioPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        await(AudioPlayer::isPlaying);
        // Some TextView in the player window must show the audio's URL.
        assertNotNull(find(player.getWindow().getDecorView(), v -> v instanceof TextView && audio.equals(((TextView) v).getText().toString())));
        player.playButton.performClick();
        assertFalse(AudioPlayer.isPlaying());
        assertEquals(player.getString(R.string.audio_play), player.playButton.getText().toString());

        // The album status links to its author's profile, but that is not a detail link: its own photos open.
        FeedItem album = activity.getFeedItems().get(2);
        feedView(activity, "album-1").findViewById(R.id.title).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        // The title opens a detail section whose first item is the photo and whose second refers
        // back to the album item.
        assertEquals("detail/album-1", started.getStringExtra("sid"));
        Section detail = manager.getAccountStore().getSection("detail/album-1");
        assertEquals(2, detail.items.size());
        assertEquals("Frosty gate", detail.items.get(0).getTitle());
        assertEquals(album, detail.items.get(1).getReferredByItems().get(0));
        ((ViewGroup) feedView(activity, "album-1")).getChildAt(1).performClick();
        assertTrue(activity.bottomSheet.isSheetShowing());
    }
}
