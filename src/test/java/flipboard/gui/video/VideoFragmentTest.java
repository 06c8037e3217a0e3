/*
 * Checks VideoFragment, which DetailActivity places over android.R.id.content when its WebView's
 * chrome client is asked to show a full-screen view. The test opens item-2 of topic/gardening,
 * finds the WebView, and calls onShowCustomView and onHideCustomView directly. AtomicIntegers
 * count how often each custom view callback is told, proving it happens exactly once.
 */
package flipboard.gui.video;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.service.Section;
import flipboard.testing.AppTestBase;
import flipboard.util.FeedIntents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoFragmentTest extends AppTestBase {

    /**
     * Depth-first search for the first view of the given class, including the root itself; returns
     * null when none matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aWebPageVideoGoesFullScreenAndBack() {
        // The section's first page is loaded into the account store before the item intent is
        // built from it.
        Section section = loadSection("topic/gardening");
        DetailActivity activity = build(DetailActivity.class, FeedIntents.createItemIntent(
                RuntimeEnvironment.getApplication(), "item-2", "topic/gardening", false, false, "feed")).setup().get();
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();

        // The page asks to show its video full screen.
        View video = new View(activity);
        AtomicInteger hidden = new AtomicInteger();
        // The method reference serves as the CustomViewCallback; each call to it increments
        // hidden.
        chrome.onShowCustomView(video, hidden::incrementAndGet);
        await(() -> video.getParent() != null);
        VideoFragment fragment = (VideoFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertSame(fragment.getView(), video.getParent());
        // The video's parent is the fragment's root view, identified as videoview_container.
        assertEquals(R.id.videoview_container, ((View) video.getParent()).getId());

        // Back from full screen: the video leaves, its callback is told once, and the fragment goes.
        chrome.onHideCustomView();
        await(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) == null);
        assertNull(video.getParent());
        assertEquals(1, hidden.get());
        // A second hide after the fragment is gone does not tell the callback again; the count
        // stays at 1.
        chrome.onHideCustomView();
        assertEquals(1, hidden.get());

        // A fragment added with no video removes itself.
        VideoFragment empty = new VideoFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, empty).commit();
        // A fragment given no video removes itself once added.
        await(() -> !empty.isAdded());
        assertTrue(empty.isRemoving() || !empty.isAdded());

        // A second video offered while one is held is turned away: its own callback is told.
        VideoFragment held = new VideoFragment();
        AtomicInteger turnedAway = new AtomicInteger();
        held.setCustomView(new View(activity), hidden::incrementAndGet);
        // The held fragment is never added to the activity. The second view is refused and only
        // its own callback fires; hidden stays at 1, showing the first view's callback was not
        // told.
        held.setCustomView(new View(activity), turnedAway::incrementAndGet);
        assertEquals(1, turnedAway.get());
        assertEquals(1, hidden.get());
    }
}
