package flipboard.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import flipboard.activities.LaunchActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.SettingsActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.ConfigFetcher;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionLoader;
import flipboard.stub.StubServer;
import okhttp3.mockwebserver.MockWebServer;
import flipboard.util.ImageLoader;
import flipboard.util.SocialHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a job the way the app joins it: the manifest's Application has created FlipboardManager; the
 * stand-in server from stubs/ is started on the loopback address, the host settings point at it and the
 * manager starts again against it (config and the signed-in user).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** One server for the whole run, each test with its own content: the ad client reads its base URL once per process. */
    private static MockWebServer web;
    protected StubServer server;
    protected FlipboardManager manager;
    /** The screens this test built: each ends with the test, and with it its timers and subscriptions. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The starting content of the stand-in server. */
    protected String contentFile() {
        return "src/test/resources/content.json";
    }

    /** False for the guest content, whose user has no "flipboard" account: the start then waits only for the user request. */
    protected boolean signedIn() {
        return !contentFile().endsWith("guest.json");
    }

    @Before
    public void startServer() throws Exception {
        if (web == null) {
            web = new MockWebServer();
            web.start(InetAddress.getLoopbackAddress(), 0);
        }
        server = new StubServer(new File(contentFile()), new File("stubs/config"), web);
        manager = FlipboardManager.getInstance();
        // Each test has a new Application and manager, while statics live on in the test process:
        // SocialHelper keeps the process's manager in a static final field.
        Field field = SocialHelper.class.getDeclaredField("flipboardManager");
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), manager);
        // ImageLoader keeps the process's bitmaps: each test fetches its images anew.
        Field images = ImageLoader.class.getDeclaredField("cache");
        images.setAccessible(true);
        ((LruCache<?, ?>) images.get(null)).evictAll();
        // The Application's own start fetches the config from the default host; a restart while that fetch
        // runs would join it, so it ends first.
        Field fetchers = FlipboardManager.class.getDeclaredField("configFetchers");
        Field done = ConfigFetcher.class.getDeclaredField("done");
        fetchers.setAccessible(true);
        done.setAccessible(true);
        for (Object fetcher : ((Map<?, ?>) fetchers.get(manager)).values()) {
            await(() -> {
                try {
                    return done.getBoolean(fetcher);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
        }
        manager.getSharedPreferences().edit()
                .putString("flap_base_url", server.url())
                .putString("config_base_url", server.url())
                .putString("adserver_baseurl", server.url())
                .putString("hockeyapp_base_url", server.url())
                .commit();
        manager.start();
        if (signedIn()) {
            await(() -> manager.getAccountStore().getAccount("flipboard") != null);
        } else {
            await(() -> server.requests().stream().anyMatch(r -> r.getPath().endsWith("users/me")));
        }
    }

    /** A screen that ends when the test does. */
    protected <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen;
    }

    protected <T extends Activity> ActivityController<T> build(Class<T> type) {
        return build(type, null);
    }

    /** The screen that the last tap on from started, built from its intent. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return build(type, intent).setup().get();
    }

    /** The home lists the section with this title: its tab turns the pager to its page, a tap on that opens it. */
    protected SectionActivity fromHome(String title) {
        LaunchActivity home = build(LaunchActivity.class).setup().get();
        int tab = 0;
        while (!title.equals(home.adapter.getTitle(tab).toString())) {
            tab++;
        }
        ((android.view.ViewGroup) home.tabs.getChildAt(0)).getChildAt(tab).performClick();
        await(() -> true);
        assertEquals(tab, home.sectionList.getCurrentItem());
        home.sectionList.findViewWithTag(title).performClick();
        return next(home, SectionActivity.class);
    }

    /** Taps the row of the settings (opened from the home) for the user's account at this index, 0 the profile. */
    protected <T extends Activity> T fromSettings(int account, Class<T> type) {
        LaunchActivity home = build(LaunchActivity.class).setup().get();
        home.settings.performClick();
        SettingsActivity settings = next(home, SettingsActivity.class);
        settings.accounts.getChildAt(account).performClick();
        return next(settings, type);
    }

    /** Taps the section screen's menu item, which must be shown. */
    protected static void menu(SectionActivity activity, int id) {
        assertTrue(activity.getToolbar().getMenu().findItem(id).isVisible());
        activity.getToolbar().getMenu().performIdentifierAction(id, 0);
    }

    @After
    public void endScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The section as the account store holds it, its first page loaded from the server. */
    protected Section loadSection(String id) {
        Section section = manager.getAccountStore().getSectionById(id, null, null, null, null);
        SectionLoader.load(section, 0);
        await(() -> !section.needsRefresh);
        return section;
    }

    /** The section's feed screen, its first page loaded. */
    protected SectionActivity openFeed(String sid) {
        loadSection(sid);
        SectionActivity activity = build(SectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SectionActivity.class).putExtra("sid", sid)).setup().get();
        await(() -> activity.sectionFragment.presenter.hasRegularGroup());
        return activity;
    }

    /** The view of the item on the feed's pages, once laid out, flipping through them until one shows it. */
    protected static View feedView(SectionActivity activity, String itemId) {
        await(() -> activity.sectionFragment.presenter.hasRegularGroup());
        ViewPager pager = (ViewPager) activity.sectionFragment.getView();
        for (int page = 0; ; page++) {
            View found = find(pager, v -> v.getTag() instanceof FeedItem && itemId.equals(((FeedItem) v.getTag()).getId()));
            if (found != null) {
                return found;
            }
            assertTrue("no view of " + itemId, page < pager.getAdapter().getCount());
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A long press on the item in the feed, then a tap on the sheet's row with that title. */
    protected static void pickAction(SectionActivity activity, String itemId, String row) {
        feedView(activity, itemId).performLongClick();
        pickRow(row);
    }

    /** A tap on the row with that title in the open action sheet. */
    protected static void pickRow(String row) {
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_content_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.action_list_item_title);
            if (title != null && row.equals(title.getText().toString())) {
                rows.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    protected static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (the app's requests run on io threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
