/*
 * Robolectric tests for the compose screen, driven through the base class's helpers for building
 * activities, navigating and reading the fake server's recorded requests. The first test reaches
 * the screen from a feed item's action, sends a caption and checks the posted JSON, the OK result
 * and the usage reporting that follows. The second checks the refusals and confirmations around
 * leaving the screen: an empty send, back and up with unsent text, up when opened from inside a
 * section, and a screen told to finish during creation. The private helpers find views by type and
 * answer the data-loss dialog.
 */
package flipboard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.section.ItemViewTimeEvent;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComposeActivityTest extends AppTestBase {

    /**
     * Builds the activity with the given intent and runs it through setup, so its fragment and
     * views exist before the test touches them.
     */
    private ComposeActivity open(Intent intent) {
        return build(ComposeActivity.class, intent).setup().get();
    }

    /**
     * Explicit intent with no extras, so the screen opens with no section and no item behind it.
     */
    private static Intent compose() {
        return new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class);
    }

    /**
     * Depth-first search that returns the root itself when it matches, otherwise the first match
     * in child order, or null when no view of that type exists; the tests therefore get whichever
     * Button or ImageButton comes first in the tree.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the fragment tagged "data_loss", clicks the given button on its AlertDialog, then
     * waits for the fragment to go away; the last wait keeps a later call from clicking a dialog
     * that is already closing.
     */
    private void confirm(ComposeActivity activity, int button) {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("data_loss") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("data_loss");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("data_loss") == null);
    }

    @Test
    public void sendsThePostAndReturnsOk() {
        // Collects every event on the usage bus from here on, so the last one can be checked after
        // the post is sent.
        List<Object> events = new ArrayList<>();
        SectionViewUsageTracker.bus.events().subscribe(events::add);

        SectionActivity feed = fromHome("Gardening");
        pickAction(feed, "item-1", "Add with a caption");
        ComposeActivity activity = next(feed, ComposeActivity.class);
        assertEquals("topic/gardening", activity.fragment.getArguments().getString("extra_section_id"));
        activity.fragment.input.setText("Worth planting now");
        // The first Button in the fragment's tree is taken as the send button.
        find(activity.fragment.getView(), Button.class).performClick();
        // Sending finishes the screen asynchronously, so the recorded request is read only after
        // finishing has begun.
        await(activity::isFinishing);

        // The first compose request recorded by the fake server carries the section from the feed
        // and the URL of the picked item.
        JsonObject post = server.recorded("compose").get(0);
        assertEquals("flipboard", post.get("service").getAsString());
        assertEquals("Worth planting now", post.get("text").getAsString());
        assertEquals("topic/gardening", post.get("section").getAsString());
        assertEquals("https://news.example.com/garlic", post.get("url").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The time spent composing about the item is reported with the item and its section.
        assertSame(feed.currentSection.findItemById("item-1"), ((ItemViewTimeEvent) events.get(events.size() - 1)).item);
        // Usage is sent in the background, so the test polls until an "exit" event arrives whose
        // data has time_spent and names both the item and its section.
        await(() -> server.recorded("usage").stream().anyMatch(e -> "exit".equals(e.get("event_action").getAsString())
                && e.getAsJsonObject("data").has("time_spent") && e.getAsJsonObject("data").get("item_id").getAsString().equals("item-1")
                && e.getAsJsonObject("data").get("section_id").getAsString().equals("topic/gardening")));
    }

    @Test
    public void leavingWithTextAsksFirstAndUpGoesHome() {
        // Opened with no section and no text, so the send click must be refused with a toast and
        // nothing posted.
        ComposeActivity activity = open(compose());
        find(activity.fragment.getView(), Button.class).performClick();
        assertEquals(activity.getString(R.string.compose_upload_failed_title), ShadowToast.getTextOfLatestToast());
        assertTrue(server.recorded("compose").isEmpty());

        activity.fragment.input.setText("half a post");
        // With text in the field, back shows the data-loss dialog, and the negative button leaves
        // the screen open.
        activity.onBackPressed();
        confirm(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // The first ImageButton in the toolbar is the up button; confirming the dialog goes home
        // to the launcher with both flags set together, and still nothing is posted.
        find(activity.toolbar, ImageButton.class).performClick();
        confirm(activity, DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertTrue(server.recorded("compose").isEmpty());

        // Opened from a section's menu, up finishes at once without a dialog, since the field is
        // empty, and starts no other activity.
        SectionActivity section = fromHome("Gardening");
        menu(section, R.id.section_compose);
        ComposeActivity inApp = next(section, ComposeActivity.class);
        assertEquals("topic/gardening", inApp.fragment.getArguments().getString("extra_section_id"));
        find(inApp.toolbar, ImageButton.class).performClick();
        assertTrue(inApp.isFinishing());
        assertEquals(null, shadowOf(inApp).getNextStartedActivity());

        // A screen closed before it was built still answers OK.
        org.robolectric.android.controller.ActivityController<ComposeActivity> closing = build(ComposeActivity.class, compose());
        closing.get().finishOnCreate = true;
        closing.create().get().finish();
        assertEquals(Activity.RESULT_OK, shadowOf(closing.get()).getResultCode());
    }
}
