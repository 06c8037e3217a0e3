/*
 * Runs SocialHelper actions through the app's screens against the test server, which answers from
 * social.json. The actions are like, share, flip, compose, repost, view on the web, read later,
 * block, hide source, report and the login prompt. The @Before step waits for the accounts and the
 * microblog config, then opens Gardening from home. Most tests pick an item's action by id through
 * its action sheet, press dialog buttons found by fragment tag, and check the server's recorded
 * requests and state, toasts and started intents. The host field is the screen these helpers act
 * on, and tests that move to another screen reassign it.
 */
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flipboard.bottomsheet.commons.IntentPickerSheetView;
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
import flipboard.activities.DetailActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ReadLaterActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.R;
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
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The social actions, run from the item's detail screen against the stand-in server. */
public class SocialHelperTest extends AppTestBase {
    /**
     * The screen whose fragment manager dialog() and click() search. Tests that open another
     * section replace it.
     */
    private SectionActivity host;
    private Section section;
    private AccountStore store;

    @Override
    protected String contentFile() {
        return "src/test/resources/social.json";
    }

    @Before
    public void openItem() throws Exception {
        // Reset before each test because it is a static field, which an earlier test may have
        // changed.
        Facebook.implicit_share_facebook = false;

        store = manager.getAccountStore();
        // Later tests need both the readlater account and the loaded microblog service config, so
        // setup waits for them.
        await(() -> store.getAccount("readlater") != null && manager.getConfigService("microblog").name != null);
        host = fromHome("Gardening");
        await(() -> host.sectionFragment.presenter.hasRegularGroup());
        section = store.getSection("topic/gardening");
    }


    private FeedItem item(String id) {
        return section.findItemById(id);
    }

    /**
     * Idles first so that a DialogFragment shown by the preceding action has been committed.
     * Returns null when no fragment has the tag.
     */
    private DialogFragment dialog(String tag) {
        idle();
        return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Expects the fragment's dialog to be an AlertDialog. The idle afterwards lets the button's
     * effects run before the test checks them.
     */
    private void click(String tag, int button) {
        ((AlertDialog) dialog(tag).getDialog()).getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores a "no" answer for the implicit_share_facebook question, so a like goes ahead without
     * that dialog appearing.
     */
    private void answerAnswered() {
        Settings.getPrefsFor(Facebook.class).edit().putBoolean("implicit_share_facebook", false).commit();
    }

    /**
     * Keeps the recorded usage events whose event_action matches, in the order the server recorded
     * them.
     */
    private List<JsonObject> usage(String action) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : server.recorded("usage")) {
            if (action.equals(event.get("event_action").getAsString())) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Returns the JSON text of one value in the server's user state. For an array this is the
     * serialized array, which is why callers check it with contains.
     */
    private String userState(String key) {
        return server.user().getAsJsonObject("state").get(key).toString();
    }

    /**
     * Returns the last request whose path starts with /v1/social/like, or null when no like was
     * sent.
     */
    private okhttp3.mockwebserver.RecordedRequest likeRequest() {
        return server.requests().stream().filter(r -> r.getPath().startsWith("/v1/social/like")).reduce((a, b) -> b).orElse(null);
    }

    private String toast(int resId, Object... args) {
        return host.getString(resId, args);
    }

    @Test
    public void likeTogglesThroughTheAppServiceAsksOnceAboutFacebookAndWallsGuests() {
        FeedItem item = item("item-1");
        // The first like asks the implicit_share_facebook question. A yes stores true and adds
        // implicitShare=facebook next to navFrom=layout on the request.
        pickAction(host, "item-1", "Like");
        click("implicit_share_facebook", DialogInterface.BUTTON_POSITIVE);
        await(() -> Boolean.TRUE.equals(server.likes().get("item-1")) && item.isLiked());
        assertTrue(Settings.getPrefsFor(Facebook.class).getBoolean("implicit_share_facebook", false));
        assertEquals("layout", likeRequest().getRequestUrl().queryParameter("navFrom"));
        assertEquals("facebook", likeRequest().getRequestUrl().queryParameter("implicitShare"));

        // A second Like unlikes the item without asking again, because the answer is stored.
        pickAction(host, "item-1", "Like");
        await(() -> Boolean.FALSE.equals(server.likes().get("item-1")) && !item.isLiked());
        assertNull(dialog("implicit_share_facebook"));

        // Clearing the prefs brings the question back. A no sends the like without implicitShare.
        Settings.getPrefsFor(Facebook.class).edit().clear().commit();
        pickAction(host, "item-1", "Like");
        click("implicit_share_facebook", DialogInterface.BUTTON_NEGATIVE);
        await(() -> Boolean.TRUE.equals(server.likes().get("item-1")) && item.isLiked());
        assertNull(likeRequest().getRequestUrl().queryParameter("implicitShare"));

        // Without the flipboard account, the like shows an alert whose positive button starts
        // AccountLoginActivity.
        store.removeAccount("flipboard");
        pickAction(host, "item-1", "Like");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void likeOfflineSignedOutUnsupportedOrRefused() {
        answerAnswered();
        FeedItem photo = item("pb-1");
        // The active network is saved, then cleared so the app sees no connection. The like is
        // refused with a toast and no request, and the network is restored for the rest of the
        // test.
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        pickAction(host, "pb-1", "Like");
        assertFalse(photo.isLiked());
        assertNull(likeRequest());
        assertEquals(toast(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // No photoblog account: the login prompt, then the like once the login succeeded.
        pickAction(host, "pb-1", "Like");
        // The positive button of the login prompt starts ServiceLoginActivity for result with code
        // 201 for the photoblog service. Handing RESULT_OK back to the host lets the pending like
        // go through.
        click("login", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ServiceLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(201, login.requestCode);
        assertEquals("photoblog", login.intent.getStringExtra("service"));
        shadowOf(host).receiveResult(login.intent, Activity.RESULT_OK, null);
        await(() -> Boolean.TRUE.equals(server.likes().get("pb-1")));

        // The service does not allow an unlike: an error dialog, the item stays liked.
        pickAction(host, "pb-1", "Like");
        // A third Like would be an unlike, which this service refuses, so the error_like dialog
        // appears and the item stays liked.
        assertNotNull(dialog("error_like"));
        assertTrue(photo.isLiked());
    }

    @Test
    public void shareSheetSendsToThePickedAppAndCountsThePick() throws Exception {
        // Registers one more app for text/plain ACTION_SEND, so the share sheet shows a Notes row
        // next to the Microblog compose row.
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new android.content.pm.ActivityInfo();
        notes.activityInfo.packageName = "org.example.notes";
        notes.activityInfo.name = "org.example.notes.ShareActivity";
        notes.nonLocalizedLabel = "Notes";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);

        FeedItem item = item("item-1");
        pickAction(host, "item-1", "Share via…");
        assertTrue(host.bottomSheet.isSheetShowing());
        // Used here only as a check that the Microblog row exists.
        rowLabelled(host.bottomSheet, "Microblog");
        rowLabelled(host.bottomSheet, "Notes").performClick();
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.ShareActivity"), sent.getComponent());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://news.example.com/garlic"));
        // Each pick of an app raises the times_used_<activity name> preference, so the first pick
        // leaves 1.
        assertEquals(1, manager.getSharedPreferences().getInt("times_used_org.example.notes.ShareActivity", 0));
        assertFalse(host.bottomSheet.isSheetShowing());
        await(() -> !usage("tap_share").isEmpty());

        // A compose row opens the compose screen for that account; an item without a link cannot go to an app.
        pickAction(host, "item-1", "Share via…");
        // The compose row starts the compose screen for result with request code 2, naming the
        // microblog account.
        rowLabelled(host.bottomSheet, "Microblog").performClick();
        ShadowActivity.IntentForResult compose = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2, compose.requestCode);
        assertEquals("microblog", compose.intent.getStringExtra("flipboard.extra.selectedAccount"));
        pickAction(host, "nolink-1", "Share via…");
        rowLabelled(host.bottomSheet, "Notes").performClick();
        // An item without a link cannot go to an app, so only the share_error_title toast appears.
        assertEquals(toast(R.string.share_error_title), ShadowToast.getTextOfLatestToast());

        // Two entries picked equally often tie, whichever way round they are compared.
        java.lang.reflect.Field field = SocialHelper.class.getDeclaredField("usageSorter");
        // usageSorter is private and static, so it is read through reflection with null as the
        // instance. With both use counts at 2, compare(a, b) must be the exact negation of
        // compare(b, a), for example 0 and 0.
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Comparator<IntentPickerSheetView.ActivityInfo> sorter = (java.util.Comparator<IntentPickerSheetView.ActivityInfo>) field.get(null);
        IntentPickerSheetView.ActivityInfo a = new IntentPickerSheetView.ActivityInfo(null, "A", host, ShareActivity.class);
        IntentPickerSheetView.ActivityInfo b = new IntentPickerSheetView.ActivityInfo(null, "B", host, DetailActivity.class);
        manager.getSharedPreferences().edit().putInt(SocialHelper.usageKey(a), 2).putInt(SocialHelper.usageKey(b), 2).commit();
        assertEquals(-sorter.compare(a, b), sorter.compare(b, a));
    }

    /**
     * Fails with a message naming the label when no TextView shows it.
     */
    private static View rowLabelled(View view, String label) {
        View found = find(view, label);
        assertNotNull("no row " + label, found);
        return found;
    }

    /**
     * Matches a TextView whose whole text equals the label, and returns the first match the
     * predicate search finds.
     */
    private static View find(View view, String label) {
        return find(view, v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
    }

    @Test
    public void flipSheetFlipsIntoAMagazineOrTheShareScreenOpens() {
        FeedItem item = item("item-1");
        flip("item-1");
        assertTrue(host.bottomSheet.isSheetShowing());
        ListView magazines = findList(host.bottomSheet);
        // Picking the first magazine flips the item into mag/m1. The item then appears as the
        // second entry (index 1) of the server's magazine, and the sheet closes.
        magazines.performItemClick(null, 0, 0);
        await(() -> !host.bottomSheet.isSheetShowing());
        assertEquals("https://news.example.com/garlic", server.section("mag/m1").getAsJsonArray("items").get(1)
                .getAsJsonObject().get("sourceURL").getAsString());
        await(() -> !usage("flip").isEmpty());

        flip("nolink-1");
        assertEquals(toast(R.string.flip_error_generic), ShadowToast.getTextOfLatestToast());

        // With shareInApp off, a flip opens ShareActivity with the link as EXTRA_TEXT instead of
        // the magazine sheet.
        host.shareInApp = false;
        flip("item-1");
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("https://news.example.com/garlic", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Clicks the flip button inside the item's feed view. feedView fails if the item is not on
     * screen.
     */
    private void flip(String itemId) {
        feedView(host, itemId).findViewById(R.id.flip_button).performClick();
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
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
        // An item's caption action opens the compose screen carrying the item's id, title and
        // author as reference extras.
        pickAction(host, "status-1", "Add with a caption");
        Intent status = shadowOf(host).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), status.getComponent().getClassName());
        assertEquals("status-1", status.getStringExtra("flipboard.extra.reference"));
        assertEquals("First snowdrops are up.", status.getStringExtra("flipboard.extra.reference.title"));
        assertEquals("kim", status.getStringExtra("flipboard.extra.reference.author"));

        // With enable_flip_no_attrib on, the compose intent from the Microblog row carries no
        // reference id but does carry the service id, excerpt, link and section id.
        manager.getSharedPreferences().edit().putBoolean("enable_flip_no_attrib", true).commit();
        pickAction(host, "item-1", "Share via…");
        rowLabelled(host.bottomSheet, "Microblog").performClick();
        Intent post = shadowOf(host).getNextStartedActivityForResult().intent;
        assertNull(post.getStringExtra("flipboard.extra.reference"));
        assertEquals("microblog", post.getStringExtra("flipboard.extra.post.service.id"));
        assertEquals("Cloves go in a hand deep.", post.getStringExtra("flipboard.extra.reference.excerpt"));
        assertEquals("https://news.example.com/garlic", post.getStringExtra("flipboard.extra.reference.link"));
        assertEquals("topic/gardening", post.getStringExtra("extra_section_id"));
        // A send from the compose screen reports the time spent with the item and the section.
        View compose = build(ComposeActivity.class, post).setup().get().getWindow().getDecorView();
        ((TextView) find(compose, v -> v instanceof EditText)).setText("Garlic time");
        find(compose, v -> v instanceof Button).performClick();
        await(() -> usage("exit").stream().map(e -> e.getAsJsonObject("data")).anyMatch(d -> d.get("item_id").getAsString().equals("item-1")
                && d.get("section_id").getAsString().equals("topic/gardening")));
    }

    @Test
    public void postToTheItemsServiceRepostsOrNamesTheFailure() throws Exception {
        FeedItem item = item("mb-1");
        // Sharing a microblog item opens the "choose" list. Entry 0 reposts on the item's own
        // service, recorded with service microblog and a "Reposted" toast. Entry 1 opens the
        // compose screen.
        pickAction(host, "mb-1", "Share");
        ((AlertDialog) dialog("choose").getDialog()).getListView().performItemClick(null, 0, 0);
        await(() -> item.isShared());
        assertEquals("microblog", server.recorded("share").get(0).get("service").getAsString());
        assertEquals("Reposted", ShadowToast.getTextOfLatestToast());
        await(() -> !usage("share").isEmpty());

        pickAction(host, "mb-1", "Share");
        ((AlertDialog) dialog("choose").getDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(ComposeActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // Once the server is unreachable, the repost fails with the repost_error_title toast.
        server.goUnreachable();
        pickAction(host, "mb-1", "Share");
        ((AlertDialog) dialog("choose").getDialog()).getListView().performItemClick(null, 0, 0);
        await(() -> toast(R.string.repost_error_title).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sourceUrlOpensInTheBrowserOrTheSignedInWebView() {
        // An ordinary item opens an ACTION_VIEW intent for its link, carrying the application id
        // extra "flipboard".
        pickAction(host, "item-1", "View on the web");
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example.com/garlic", browser.getDataString());
        assertEquals("flipboard", browser.getStringExtra("com.android.browser.application_id"));

        // web-1 opens in the app's DetailActivity with the section id and a cookie set for its
        // URL. The detail page's WebView, the first child of fragment_container, loads that URL.
        pickAction(host, "web-1", "View on the web");
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals("https://news.example.com/long?full=1", web.getDataString());
        assertEquals("topic/gardening", web.getStringExtra("sid"));
        assertEquals(DetailActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("sid=1", android.webkit.CookieManager.getInstance().getCookie(web.getDataString()));
        DetailActivity page = build(DetailActivity.class, web).setup().get();
        assertEquals(web.getDataString(), shadowOf((android.webkit.WebView) ((ViewGroup) page.findViewById(R.id.fragment_container)).getChildAt(0)).getLastLoadedUrl());

        pickAction(host, "nolink-1", "View on the web");
        // An item without a link starts nothing.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void readLaterSavesToTheServiceOrAsksToLogIn() {
        FeedItem item = item("item-1");
        // The toast format is filled with the service name "Read Later". The request and the usage
        // event both name the readlater service.
        pickAction(host, "item-1", "Read later");
        String saved = toast(R.string.saved_to_read_later_service_format, "Read Later");
        await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        JsonObject request = server.recorded("readLater").get(0);
        assertEquals("readlater", request.get("service").getAsString());
        assertEquals("https://news.example.com/garlic", request.get("url").getAsString());
        await(() -> !usage("read_later").isEmpty());
        assertEquals("readlater", usage("read_later").get(0).getAsJsonObject("data").get("type").getAsString());

        // Without the account, confirming the prompt starts ReadLaterActivity for result with code
        // 1 and keeps the item as pendingReadLaterItem.
        store.removeAccount("readlater");
        pickAction(host, "item-1", "Read later");
        click("read_later", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ReadLaterActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
        assertEquals(item, host.pendingReadLaterItem);
        // Only read-later services are offered; after the sign-in the pending item is saved.
        ReadLaterActivity choose = build(ReadLaterActivity.class, login.intent).setup().get();
        // The chooser lists one service. Picking it starts the sign-in screen, whose form takes
        // two texts and a click on its third child. The results are passed back through the
        // chooser and then the host, after which the pending item is saved as a second readLater
        // request.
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
        // the profile as its feed answers it, before the block
        await(() -> !profile.needsRefresh);
        // host is replaced so that click() and dialog() search the profile screen.
        host = screen;
        android.view.MenuItem toggle = screen.getToolbar().getMenu().findItem(R.id.section_block_user_toggle);
        // The same menu item toggles: blocking asks for confirmation, unblocking happens at once.
        // Its title switches between the block and unblock strings with the name.
        menu(screen, R.id.section_block_user_toggle);
        click("block", DialogInterface.BUTTON_POSITIVE);
        await(() -> profile.isBlockingAuthor());
        assertTrue(server.blocks().contains("u300"));
        assertEquals(screen.getString(R.string.unblock_user_with_name, "Ana Ruiz"), toggle.getTitle().toString());

        menu(screen, R.id.section_block_user_toggle);
        await(() -> !profile.isBlockingAuthor());
        assertTrue(server.blocks().isEmpty());
        assertEquals(screen.getString(R.string.block_user_with_name, "Ana Ruiz"), toggle.getTitle().toString());
    }

    @Test
    public void muteDomainHidesTheSourceOnlyWhenConfirmed() {
        FeedItem item = item("item-1");
        pickAction(host, "item-1", "Hide this source");
        // The negative button leaves the item visible. The positive button hides it and adds
        // news.example.com to the server's muted domains.
        click("mute_source", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(store.isHidden(item));
        pickAction(host, "item-1", "Hide this source");
        click("mute_source", DialogInterface.BUTTON_POSITIVE);
        assertTrue(store.isHidden(item));
        await(() -> userState("mutedDomains").contains("news.example.com"));
        // feedView throws AssertionError when no view shows the item. Both items from the muted
        // source are gone, also after the section is opened again.
        assertThrows(AssertionError.class, () -> feedView(host, "item-1"));
        assertThrows(AssertionError.class, () -> feedView(host, "web-1"));
        host = fromHome("Gardening");
        await(() -> host.sectionFragment.presenter.hasRegularGroup());
        assertThrows(AssertionError.class, () -> feedView(host, "web-1"));
    }

    @Test
    public void flagItemOrMagazine() {
        FeedItem item = item("item-1");
        List<AccountStore.ItemEvent> events = new ArrayList<>();
        // Subscribing before the report lets the list catch the FLAGGED_ITEM event.
        store.itemEvents.events().subscribe(events::add);
        pickAction(host, "item-1", "Report");
        click("flag", DialogInterface.BUTTON_POSITIVE);
        // Once confirmed, the item's view is gone at once and the item is hidden. The flag request
        // names the item, its URL and the reason "inappropriate", and the URL joins the server's
        // hidden URLs.
        assertNull(find(host.sectionFragment.getView(), v -> v.getTag() == item));
        assertEquals(AccountStore.ItemEventType.FLAGGED_ITEM, events.get(0).type);
        assertTrue(store.isHidden(item));
        await(() -> !server.recorded("flag").isEmpty());
        JsonObject flag = server.recorded("flag").get(0);
        assertEquals("item", flag.get("type").getAsString());
        assertEquals("item-1", flag.get("oid").getAsString());
        assertEquals("https://news.example.com/garlic", flag.get("url").getAsString());
        assertEquals("inappropriate", flag.get("reason").getAsString());
        await(() -> userState("hiddenUrls").contains("https://news.example.com/garlic"));

        SectionActivity magazine = fromHome("Weekend Projects");
        host = magazine;
        await(() -> magazine.currentSection.coverFeedItem != null);
        // On a magazine screen the report menu flags the whole magazine: type "magazine" with the
        // section id.
        menu(magazine, R.id.section_report_user);
        click("flag", DialogInterface.BUTTON_POSITIVE);
        await(() -> server.recorded("flag").size() == 2);
        assertEquals("magazine", server.recorded("flag").get(1).get("type").getAsString());
        assertEquals("mag/m1", server.recorded("flag").get(1).get("section").getAsString());
    }

    @Test
    public void reportUserMutesTheAuthorAndTellsAFailure() {
        // The Gardening screen is kept so its feed can be checked after host moves to the profile.
        SectionActivity garden = host;
        FeedItem ana = item("ana-1");
        SectionActivity profile = fromHome("Ana Ruiz");
        host = profile;
        menu(profile, R.id.section_report_user);
        // Reporting the profile's user sends a flag of type "user" with the user's id and shows
        // the marked-inappropriate banner. The user's item is then hidden in the old Gardening
        // screen and in a newly opened one.
        click("report_user_confirmation_dialog", DialogInterface.BUTTON_POSITIVE);
        await(() -> !server.recorded("flag").isEmpty());
        assertEquals("u300", server.recorded("flag").get(0).get("userid").getAsString());
        assertEquals("user", server.recorded("flag").get(0).get("type").getAsString());
        String banner = host.getString(R.string.hidden_item_text_marked_inappropriate);
        await(() -> find(host.getWindow().getDecorView(), banner) != null);
        assertTrue(store.isHidden(ana));
        assertThrows(AssertionError.class, () -> feedView(garden, "ana-1"));
        SectionActivity feed = fromHome("Gardening");
        await(() -> feed.sectionFragment.presenter.hasRegularGroup());
        assertThrows(AssertionError.class, () -> feedView(feed, "ana-1"));

        // With null as the second argument, the confirmed report sends no request: the flag count
        // stays at 1, and the generic social error toast appears.
        SocialHelper.ReportHelper.confirmReportUser(host, null, "Nobody", section);
        click("report_user_confirmation_dialog", DialogInterface.BUTTON_POSITIVE);
        await(() -> toast(R.string.generic_social_error_message_generic).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.recorded("flag").size());
    }

    @Test
    public void loginPromptReportsWhetherTheAccountNowExists() {
        ConfigService service = manager.getConfigService("microblog");
        Object[] result = new Object[1];
        // The callback stores the success value. A cancelled login leaves result[0] null, and
        // RESULT_OK sets it to TRUE.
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
