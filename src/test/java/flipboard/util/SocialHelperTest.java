package flipboard.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ComposeActivity;
import flipboard.activities.ArticleHost;
import flipboard.activities.DetailActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ReadLaterActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.R;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.AccountStore;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.settings.Facebook;
import flipboard.settings.Settings;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The social actions, run from the item's detail screen against the stand-in server. */
public class SocialHelperTest extends AppTestBase {
    private ArticleHost host;
    private Section section;
    private AccountStore store;

    @Override
    protected String contentFile() {
        return "src/test/resources/social.json";
    }

    @Before
    public void openItem() throws Exception {
        Facebook.implicit_share_facebook = false;

        store = manager.getAccountStore();
        await(() -> store.getAccount("readlater") != null && manager.getConfigService("microblog").name != null);
        section = loadSection("topic/gardening");
        host = build(DetailActivity.class, new Intent()
                .putExtra("sid", "topic/gardening").putExtra("extra_current_item", "item-1")).setup().get();
    }


    private FeedItem item(String id) {
        return section.findItemById(id);
    }

    private DialogFragment dialog(String tag) {
        idle();
        return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void click(String tag, int button) {
        ((AlertDialog) dialog(tag).getDialog()).getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerAnswered() {
        Settings.getPrefsFor(Facebook.class).edit().putBoolean("implicit_share_facebook", false).commit();
    }

    private List<JsonObject> usage(String action) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : server.recorded("usage")) {
            if (action.equals(event.get("event_action").getAsString())) {
                found.add(event);
            }
        }
        return found;
    }

    private String userState(String key) {
        return server.user().getAsJsonObject("state").get(key).toString();
    }

    private okhttp3.mockwebserver.RecordedRequest likeRequest() {
        for (okhttp3.mockwebserver.RecordedRequest request : server.requests()) {
            if (request.getPath().startsWith("/v1/social/like")) {
                return request;
            }
        }
        return null;
    }

    private String toast(int resId, Object... args) {
        return host.getString(resId, args);
    }

    @Test
    public void likeAsksOnceAboutFacebookAndSendsTheAnswerWithTheLike() {
        FeedItem item = item("item-1");
        SocialHelper.toggleLike(item, host, section, "detail");
        click("implicit_share_facebook", DialogInterface.BUTTON_POSITIVE);
        await(() -> Boolean.TRUE.equals(server.likes().get("item-1")) && !usage("like").isEmpty());
        assertTrue(item.isLiked());
        assertTrue(Settings.getPrefsFor(Facebook.class).getBoolean("implicit_share_facebook", false));
        assertEquals("facebook", likeRequest().getRequestUrl().queryParameter("implicitShare"));
        assertEquals("detail", usage("like").get(0).getAsJsonObject("data").get("nav_from").getAsString());
        assertEquals("Liked", ShadowToast.getTextOfLatestToast());

        SocialHelper.toggleLike(item, host, section, "detail");
        await(() -> Boolean.FALSE.equals(server.likes().get("item-1")));
        assertFalse(item.isLiked());
        assertNull(dialog("implicit_share_facebook"));
    }

    @Test
    public void likeOfflineSignedOutUnsupportedOrRefused() {
        answerAnswered();
        FeedItem photo = item("pb-1");
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SocialHelper.toggleLike(photo, host, section, "detail");
        assertFalse(photo.isLiked());
        assertNull(likeRequest());
        assertEquals(toast(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // No photoblog account: the login prompt, then the like once the login succeeded.
        SocialHelper.toggleLike(photo, host, section, "detail");
        click("login", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ServiceLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(201, login.requestCode);
        assertEquals("photoblog", login.intent.getStringExtra("service"));
        shadowOf(host).receiveResult(login.intent, Activity.RESULT_OK, null);
        await(() -> Boolean.TRUE.equals(server.likes().get("pb-1")));

        // The service does not allow an unlike: an error dialog, the item stays liked.
        SocialHelper.toggleLike(photo, host, section, "detail");
        assertNotNull(dialog("error_like"));
        assertTrue(photo.isLiked());

        // The server refuses a like of an item it does not know: the like is undone with a message.
        FeedItem note = item("nolink-1");
        SocialHelper.toggleLike(note, host, section, "detail");
        await(() -> toast(R.string.generic_social_error_message_generic).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(note.isLiked());
    }

    @Test
    public void likeOrUnlikeTogglesThroughTheAppServiceAndWallsGuests() {
        answerAnswered();
        FeedItem item = item("item-1");
        SocialHelper.likeOrUnlike(host, section, item, item, "detail");
        await(() -> Boolean.TRUE.equals(server.likes().get("item-1")) && item.isLiked());

        SocialHelper.likeOrUnlike(host, section, item, item("mb-1"), "detail");
        assertFalse(server.likes().containsKey("mb-1"));

        store.removeAccount("flipboard");
        SocialHelper.likeOrUnlike(host, section, item, item, "detail");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSheetSendsToThePickedAppAndCountsThePick() {
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new android.content.pm.ActivityInfo();
        notes.activityInfo.packageName = "org.example.notes";
        notes.activityInfo.name = "org.example.notes.ShareActivity";
        notes.nonLocalizedLabel = "Notes";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);

        FeedItem item = item("item-1");
        SocialHelper.shareItem(host, item, section, "detail");
        assertTrue(host.bottomSheet.isSheetShowing());
        rowLabelled(host.bottomSheet, "Microblog");
        rowLabelled(host.bottomSheet, "Notes").performClick();
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.ShareActivity"), sent.getComponent());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://news.example.com/garlic"));
        assertEquals(1, manager.getSharedPreferences().getInt("times_used_org.example.notes.ShareActivity", 0));
        assertFalse(host.bottomSheet.isSheetShowing());
        await(() -> !usage("tap_share").isEmpty());

        // A compose row opens the compose screen for that account; an item without a link cannot go to an app.
        SocialHelper.shareItem(host, item, section, "detail");
        rowLabelled(host.bottomSheet, "Microblog").performClick();
        ShadowActivity.IntentForResult compose = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2, compose.requestCode);
        assertEquals("microblog", compose.intent.getStringExtra("flipboard.extra.selectedAccount"));
        SocialHelper.shareItem(host, item("nolink-1"), section, "detail");
        rowLabelled(host.bottomSheet, "Notes").performClick();
        assertEquals(toast(R.string.share_error_title), ShadowToast.getTextOfLatestToast());
    }

    private static View rowLabelled(View view, String label) {
        View found = find(view, label);
        assertNotNull("no row " + label, found);
        return found;
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void flipSheetFlipsIntoAMagazineOrTheShareScreenOpens() {
        FeedItem item = item("item-1");
        SocialHelper.shareItemIfLoggedIn(host, host.getContentView(), section, item, "detail");
        assertTrue(host.bottomSheet.isSheetShowing());
        ListView magazines = findList(host.bottomSheet);
        magazines.performItemClick(null, 0, 0);
        await(() -> !host.bottomSheet.isSheetShowing());
        assertEquals("https://news.example.com/garlic", server.section("mag/m1").getAsJsonArray("items").get(1)
                .getAsJsonObject().get("sourceURL").getAsString());
        await(() -> !usage("flip").isEmpty());

        SocialHelper.shareItemIfLoggedIn(host, null, section, item("nolink-1"), "detail");
        assertEquals(toast(R.string.flip_error_generic), ShadowToast.getTextOfLatestToast());

        host.shareInApp = false;
        SocialHelper.shareItemIfLoggedIn(host, null, section, item, "detail");
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("https://news.example.com/garlic", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void composeCarriesTheItemReference() {
        SocialHelper.openCompose(item("status-1"), host, section, "detail");
        Intent status = shadowOf(host).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), status.getComponent().getClassName());
        assertEquals("status-1", status.getStringExtra("flipboard.extra.reference"));
        assertEquals("First snowdrops are up.", status.getStringExtra("flipboard.extra.reference.title"));
        assertEquals("kim", status.getStringExtra("flipboard.extra.reference.author"));

        manager.getSharedPreferences().edit().putBoolean("enable_flip_no_attrib", true).commit();
        SocialHelper.composeWithAccount(store.getAccount("microblog"), host, item("item-1"), section, "detail");
        Intent post = shadowOf(host).getNextStartedActivityForResult().intent;
        assertNull(post.getStringExtra("flipboard.extra.reference"));
        assertEquals("microblog", post.getStringExtra("flipboard.extra.post.service.id"));
        assertEquals("Cloves go in a hand deep.", post.getStringExtra("flipboard.extra.reference.excerpt"));
        assertEquals("https://news.example.com/garlic", post.getStringExtra("flipboard.extra.reference.link"));
        assertEquals("topic/gardening", post.getStringExtra("extra_section_id"));
    }

    @Test
    public void postToTheItemsServiceRepostsOrNamesTheFailure() throws Exception {
        FeedItem item = item("mb-1");
        SocialHelper.postToCurrentService(host, section, item, "detail");
        ((AlertDialog) dialog("choose").getDialog()).getListView().performItemClick(null, 0, 0);
        await(() -> item.isShared());
        assertEquals("microblog", server.recorded("share").get(0).get("service").getAsString());
        assertEquals("Reposted", ShadowToast.getTextOfLatestToast());
        await(() -> !usage("share").isEmpty());

        SocialHelper.postToCurrentService(host, section, item, "detail");
        ((AlertDialog) dialog("choose").getDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(ComposeActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        server.goUnreachable();
        SocialHelper.postToCurrentService(host, section, item, "detail");
        ((AlertDialog) dialog("choose").getDialog()).getListView().performItemClick(null, 0, 0);
        await(() -> toast(R.string.repost_error_title).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sourceUrlOpensInTheBrowserOrTheSignedInWebView() {
        SocialHelper.openSourceUrl(host, item("item-1"));
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example.com/garlic", browser.getDataString());
        assertEquals("flipboard", browser.getStringExtra("com.android.browser.application_id"));

        SocialHelper.openSourceUrl(host, item("web-1"));
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals("https://news.example.com/long?full=1", web.getDataString());
        assertEquals("topic/gardening", web.getStringExtra("sid"));
        assertEquals(DetailActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("sid=1", android.webkit.CookieManager.getInstance().getCookie(web.getDataString()));
        DetailActivity page = build(DetailActivity.class, web).setup().get();
        assertEquals(web.getDataString(), shadowOf((android.webkit.WebView) ((ViewGroup) page.findViewById(R.id.fragment_container)).getChildAt(0)).getLastLoadedUrl());

        SocialHelper.openSourceUrl(host, item("nolink-1"));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void readLaterSavesToTheServiceOrAsksToLogIn() {
        FeedItem item = item("item-1");
        SocialHelper.saveToReadLater(host, item);
        String saved = toast(R.string.saved_to_read_later_service_format, "Read Later");
        await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        JsonObject request = server.recorded("readLater").get(0);
        assertEquals("readlater", request.get("service").getAsString());
        assertEquals("https://news.example.com/garlic", request.get("url").getAsString());
        await(() -> !usage("read_later").isEmpty());
        assertEquals("readlater", usage("read_later").get(0).getAsJsonObject("data").get("type").getAsString());

        store.removeAccount("readlater");
        SocialHelper.saveToReadLater(host, item);
        click("read_later", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ReadLaterActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
        assertEquals(item, host.pendingReadLaterItem);
        // Only read-later services are offered; after the sign-in the pending item is saved.
        ReadLaterActivity choose = build(ReadLaterActivity.class, login.intent).setup().get();
        ListView services = findList(choose.getWindow().getDecorView());
        assertEquals(1, services.getAdapter().getCount());
        services.performItemClick(null, 0, 0);
        Intent signInIntent = shadowOf(choose).getNextStartedActivityForResult().intent;
        ServiceLoginActivity signIn = build(ServiceLoginActivity.class, signInIntent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(R.id.fragment_container)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("robin_rl");
        ((TextView) form.getChildAt(1)).setText("pages-1");
        form.getChildAt(2).performClick();
        await(signIn::isFinishing);
        shadowOf(choose).receiveResult(signInIntent, Activity.RESULT_OK, null);
        assertTrue(choose.isFinishing());
        shadowOf(host).receiveResult(login.intent, Activity.RESULT_OK, null);
        await(() -> server.recorded("readLater").size() == 2);
    }

    @Test
    public void blockAsksFirstAndUnblockGoesAtOnce() {
        SectionActivity screen = fromHome("Ana Ruiz");
        Section profile = screen.currentSection;
        host = screen;
        menu(screen, R.id.section_block_user_toggle);
        click("block", DialogInterface.BUTTON_POSITIVE);
        await(() -> profile.isBlockingAuthor());
        assertTrue(server.blocks().contains("u300"));

        menu(screen, R.id.section_block_user_toggle);
        await(() -> !profile.isBlockingAuthor());
        assertTrue(server.blocks().isEmpty());
    }

    @Test
    public void muteDomainHidesTheSourceOnlyWhenConfirmed() {
        FeedItem item = item("item-1");
        boolean[] calls = new boolean[2];
        SocialHelper.confirmMuteDomain(host, item, v -> calls[0] = true, v -> calls[1] = true);
        click("mute_source", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(calls[1]);
        assertFalse(store.isHidden(item));
        SocialHelper.confirmMuteDomain(host, item, v -> calls[0] = true, v -> calls[1] = true);
        click("mute_source", DialogInterface.BUTTON_POSITIVE);
        assertTrue(calls[0]);
        assertTrue(store.isHidden(item));
        await(() -> userState("mutedDomains").contains("news.example.com"));
    }

    @Test
    public void flagAndVoteOnAComment() {
        Commentary comment = new Commentary();
        comment.id = "c-1";
        comment.service = "flipboard";
        comment.userid = "u200";
        comment.authorUsername = "lee";
        assertTrue(SocialHelper.isOtherFlipboardComment(comment));
        boolean[] done = new boolean[1];
        SocialHelper.confirmFlagComment(comment, section, item("item-1"), host.getSupportFragmentManager(), () -> done[0] = true,
                host.getContentView());
        click("flag_comment", DialogInterface.BUTTON_POSITIVE);
        assertTrue(done[0]);
        assertTrue(store.isHidden(item("item-1")));
        await(() -> !server.recorded("flag").isEmpty());
        assertEquals("c-1", server.recorded("flag").get(0).get("commentid").getAsString());
        await(() -> userState("mutedAuthors").contains("u200"));

        SocialHelper.voteComment2(comment, Commentary.CommentVote.values()[0]);
        await(() -> server.votes().containsKey("c-1"));
        assertEquals(Commentary.CommentVote.values()[0].name(), server.votes().get("c-1"));

        comment.userid = "u100";
        assertFalse(SocialHelper.isOtherFlipboardComment(comment));
        comment.userid = "u200";
        comment.service = "microblog";
        assertFalse(SocialHelper.isOtherFlipboardComment(comment));
    }

    @Test
    public void flagItemOrMagazine() {
        FeedItem item = item("item-1");
        List<AccountStore.ItemEvent> events = new ArrayList<>();
        store.itemEvents.events().subscribe(events::add);
        SocialHelper.ReportHelper.confirmFlagItem(host, section, item, "spam", true, null, null);
        click("flag", DialogInterface.BUTTON_POSITIVE);
        assertEquals(AccountStore.ItemEventType.FLAGGED_ITEM, events.get(0).type);
        assertTrue(store.isHidden(item));
        await(() -> !server.recorded("flag").isEmpty());
        JsonObject flag = server.recorded("flag").get(0);
        assertEquals("item", flag.get("type").getAsString());
        assertEquals("item-1", flag.get("oid").getAsString());
        assertEquals("https://news.example.com/garlic", flag.get("url").getAsString());
        assertEquals("spam", flag.get("reason").getAsString());
        await(() -> userState("hiddenUrls").contains("https://news.example.com/garlic"));

        SectionActivity magazine = fromHome("Weekend Projects");
        host = magazine;
        await(() -> magazine.currentSection.coverFeedItem != null);
        menu(magazine, R.id.section_report_user);
        click("flag", DialogInterface.BUTTON_POSITIVE);
        await(() -> server.recorded("flag").size() == 2);
        assertEquals("magazine", server.recorded("flag").get(1).get("type").getAsString());
        assertEquals("mag/m1", server.recorded("flag").get(1).get("section").getAsString());
    }

    @Test
    public void reportUserMutesTheAuthorAndTellsAFailure() {
        SectionActivity profile = fromHome("Ana Ruiz");
        host = profile;
        menu(profile, R.id.section_report_user);
        click("report_user_confirmation_dialog", DialogInterface.BUTTON_POSITIVE);
        await(() -> !server.recorded("flag").isEmpty());
        assertEquals("u300", server.recorded("flag").get(0).get("userid").getAsString());
        assertEquals("user", server.recorded("flag").get(0).get("type").getAsString());
        String banner = host.getString(R.string.hidden_item_text_marked_inappropriate);
        await(() -> find(host.getWindow().getDecorView(), banner) != null);
        assertTrue(store.isHidden(item("ana-1")));

        SocialHelper.ReportHelper.confirmReportUser(host, null, "Nobody", section);
        click("report_user_confirmation_dialog", DialogInterface.BUTTON_POSITIVE);
        await(() -> toast(R.string.generic_social_error_message_generic).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.recorded("flag").size());
    }

    @Test
    public void loginPromptReportsWhetherTheAccountNowExists() {
        ConfigService service = manager.getConfigService("microblog");
        Object[] result = new Object[1];
        SocialHelper.showLoginPrompt(host, service, (success, newService) -> result[0] = success);
        click("login", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ServiceLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals("microblog", login.intent.getStringExtra("service"));
        shadowOf(host).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertNull(result[0]);

        SocialHelper.showLoginPrompt(host, service, (success, newService) -> result[0] = success);
        click("login", DialogInterface.BUTTON_POSITIVE);
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(Boolean.TRUE, result[0]);
    }
}
