/*
 * Robolectric tests of the comments screen for items of the "topic/gardening" section, which is
 * loaded before each test. Helpers open the screen from an intent, read rows by creating and
 * binding adapter view holders, type and send a comment, and fetch what the test server recorded
 * for item-1. The tests cover opening from a feed action, voting and flagging by long press, an
 * unknown item id, top-level comments and replies, errors when unreachable, offline or signed out,
 * drafts kept per item, and the preview of the commented item.
 */
package flipboard.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.SectionLoader;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentsActivityTest extends AppTestBase {
    private Section section;

    @Before
    public void loadSection() {
        section = load("topic/gardening");
    }

    private Section load(String id) {
        Section s = manager.getAccountStore().getSectionById(id, null, null, "flipboard", null);
        // Loads from the first page and polls until items arrive, so findItemById can see them.
        SectionLoader.load(s, 0);
        await(() -> !s.items.isEmpty());
        return s;
    }

    private Intent intent(Section s, String itemId) {
        // Uses the screen's own createIntent, with the item looked up in the loaded section.
        return CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), s, s.findItemById(itemId), "feed");
    }

    private CommentsActivity open(Intent intent) {
        return build(CommentsActivity.class, intent).setup().get();
    }

    private static RecyclerView.ViewHolder comment(CommentsActivity activity, int position) {
        RecyclerView list = activity.commentsView.getCommentaryRecyclerView();
        // Creates and binds a view holder of type 0 for the position instead of reading laid-out
        // children, so any row can be read whatever is on screen.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    private static List<String> shown(CommentsActivity activity) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < activity.commentsView.getCommentaryRecyclerView().getAdapter().getItemCount(); i++) {
            // Each row's itemView is cast to TextView, so this assumes a row is a single text
            // view.
            texts.add(((TextView) comment(activity, i).itemView).getText().toString());
        }
        return texts;
    }

    private void send(CommentsActivity activity, String text) {
        activity.commentsInput.setText(text);
        activity.commentsInputFab.performClick();
    }

    private JsonObject lastComment() {
        JsonArray comments = server.comments("item-1");
        // The newest comment the server holds for item-1 is the last one in its array.
        return comments.get(comments.size() - 1).getAsJsonObject();
    }

    @Test
    public void opensTheThreadTheServerHolds() {
        SectionActivity feed = openFeed("topic/gardening");
        pickAction(feed, "item-1", "Comment");
        CommentsActivity activity = open(shadowOf(feed).getNextStartedActivity());
        await(() -> shown(activity).size() == 2);
        assertFalse(activity.isFinishing());
        assertEquals("Lee Moreau: Mine went in last week.", shown(activity).get(0));
        assertEquals(View.VISIBLE, activity.commentsInputContainer.getVisibility());
        // The input starts prefilled with "@lee ", and the preview stays hidden unless it is asked
        // for.
        assertEquals("@lee ", activity.commentsInput.getText().toString());
        assertEquals(View.GONE, activity.commentsView.getPreview().getVisibility());
    }

    @Test
    public void aLongPressOnAnotherUsersCommentFlagsItOrVotes() {
        CommentsActivity activity = open(intent(section, "item-1"));
        await(() -> shown(activity).size() == 2);
        RecyclerView list = activity.commentsView.getCommentaryRecyclerView();
        // Long-presses laid-out children: index 1 (c-2) is upvoted and index 0 (c-1) is flagged.
        list.getChildAt(1).performLongClick();
        pickRow(activity.getString(R.string.upvoted_label));
        await(() -> "up".equals(server.votes().get("c-2")));
        list.getChildAt(0).performLongClick();
        pickRow(activity.getString(R.string.flag_inappropriate));
        // Flagging asks for confirmation, and the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the flag the row disappears, leaving one comment, and the server records c-1 as
        // the flagged comment.
        await(() -> !server.recorded("flag").isEmpty() && shown(activity).size() == 1);
        assertEquals("c-1", server.recorded("flag").get(0).get("commentid").getAsString());
        // the flagged author stays muted on the server
        await(() -> server.user().getAsJsonObject("state").get("mutedAuthors").toString().contains("u200"));
    }

    @Test
    public void unknownItemClosesTheScreen() {
        // Replacing the item id extra with one the section lacks makes the screen finish during
        // setup.
        Intent intent = intent(section, "item-1").putExtra("item_id_string", "nope");
        assertTrue(open(intent).isFinishing());
    }

    @Test
    public void postsACommentAndTheReloadedThreadShowsIt() {
        CommentsActivity activity = open(intent(section, "item-1"));
        await(() -> shown(activity).size() == 2);
        send(activity, "@lee Mulch helps.");
        // After sending, the input falls back to its "@lee " prefill rather than to empty.
        assertEquals("@lee ", activity.commentsInput.getText().toString());
        await(() -> shown(activity).size() == 3);
        assertEquals("Robin Park: @lee Mulch helps.", shown(activity).get(2));
        JsonObject sent = lastComment();
        // A comment sent without choosing a row is top-level, and its mention is sent as
        // structured data with the username.
        assertTrue(sent.get("parentCommentId").isJsonNull());
        assertEquals("lee", sent.getAsJsonArray("mentions").get(0).getAsJsonObject().get("username").getAsString());
    }

    @Test
    public void aReplyToAReplyGoesUnderItsParent() {
        CommentsActivity activity = open(intent(section, "item-1"));
        await(() -> shown(activity).size() == 2);
        comment(activity, 1).itemView.performClick();
        // Tapping row 1 (c-2) prefills "@ana @lee ", and the reply goes under c-1, not under c-2
        // itself.
        assertEquals("@ana @lee ", activity.commentsInput.getText().toString());
        send(activity, "@ana Yes, straw.");
        await(() -> server.comments("item-1").size() == 3);
        assertEquals("c-1", lastComment().get("parentCommentId").getAsString());

        comment(activity, 0).itemView.performClick();
        send(activity, "Same here.");
        await(() -> server.comments("item-1").size() == 4);
        // Tapping row 0, which is c-1 itself, also places the reply under c-1.
        assertEquals("c-1", lastComment().get("parentCommentId").getAsString());

        send(activity, "Plain again.");
        await(() -> server.comments("item-1").size() == 5);
        // The reply target is cleared after each send, so a plain send is top-level again.
        assertTrue(lastComment().get("parentCommentId").isJsonNull());
    }

    private String latestAlertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown, so the awaits keep polling.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void failedPostsAndMissingAccountsTellTheUser() throws Exception {
        CommentsActivity activity = open(intent(section, "item-1"));
        await(() -> shown(activity).size() == 2);
        // Three failures in turn: an unreachable server gives the generic error, no active network
        // gives the offline error, and no app account gives the account-required dialog.
        server.goUnreachable();
        send(activity, "Lost");
        String generic = activity.getString(R.string.reply_to_error_generic);
        await(() -> generic.equals(latestAlertMessage()));

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        send(activity, "Lost again");
        String offline = activity.getString(R.string.reply_to_error_offline);
        await(() -> offline.equals(latestAlertMessage()));

        manager.getAccountStore().removeAccount("flipboard");
        send(activity, "No account yet");
        AlertDialog required = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.accept_invite_flipboard_account_required_alert_title),
                String.valueOf(shadowOf(required).getTitle()));
        // The text stays in the input, and the server still holds only its original two comments.
        assertEquals("No account yet", activity.commentsInput.getText().toString());
        assertEquals(2, server.comments("item-1").size());
    }

    @Test
    public void anUnsentCommentIsKeptAsADraftForTheSameItem() {
        CommentsActivity activity = open(intent(section, "item-1"));
        activity.commentsInput.setText("@lee Half a thought");
        activity.finish();
        // A finished screen's text comes back for the same item, while item-2 gets its own prefill
        // instead.
        assertEquals("@lee Half a thought", open(intent(section, "item-1")).commentsInput.getText().toString());
        assertEquals("@ana ", open(intent(section, "item-2")).commentsInput.getText().toString());
    }

    @Test
    public void thePreviewOpensTheCommentedItem() {
        CommentsActivity activity = open(intent(section, "item-1").putExtra("show_preview", true));
        // With show_preview set, the preview shows the item title; a click opens DetailActivity
        // for the item in an "item/item-1" section that then exists in the account store.
        assertEquals(View.VISIBLE, activity.commentsView.getPreview().getVisibility());
        assertEquals("Planting garlic in the autumn", activity.commentsView.getPreview().titleView.getText().toString());
        activity.commentsView.getPreview().performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("item-1", detail.getStringExtra("extra_current_item"));
        assertEquals("item/item-1", detail.getStringExtra("sid"));
        assertTrue(manager.getAccountStore().getSection("item/item-1") != null);

        CommentsActivity status = open(intent(section, "item-5").putExtra("show_preview", true));
        // item-5 gets no preview even when one is asked for.
        assertEquals(View.GONE, status.commentsView.getPreview().getVisibility());

        Section video = load("topic/video");
        CommentsActivity clip = open(intent(video, "vid-1").putExtra("show_preview", true));
        clip.commentsView.getPreview().performClick();
        Intent play = shadowOf(clip).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // For a video item the click starts an ACTION_VIEW on its mp4 URL instead of the detail
        // screen.
        assertEquals("https://cdn.example.com/logs.mp4", play.getDataString());
    }
}
