/*
 * Tests the notifications tab shown over the home's bottom sheet. It covers a recent tab filled
 * from the server's notifications feed, a shared-with-you tab chosen by an intent extra, and a
 * signed-out state that offers account creation or login. Each test builds the home, taps its
 * notifications button and waits for the sheet to show. Rows and taps are then checked through the
 * adapters and through the intents the home starts, and feedRequests shows whether a refresh sent
 * a new fetch.
 */
package flipboard.gui.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ArticleHost;
import flipboard.activities.CommentsActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.SettingsActivity;
import flipboard.app.R;
import flipboard.service.RemoteConfig;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsFragmentTest extends AppTestBase {

    /**
     * A minimal article host whose content is only a fragment container, with a fixed page name.
     */
    public static class Host extends ArticleHost {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.fragment_container);
        }

        @Override
        public String getPageName() {
            return "test";
        }
    }

    /** The home's notifications button shows the tab over the home's bottom sheet. */
    private LaunchActivity host(Intent intent) {
        // The method returns only once the bottom sheet reports that it is showing.
        LaunchActivity host = build(LaunchActivity.class, intent).setup().get();
        host.notifications.performClick();
        await(() -> host.bottomSheet.isSheetShowing());
        return host;
    }

    private static ListView list(View root) {
        return root.findViewById(R.id.notifications_list);
    }

    private int feedRequests() {
        // Counts recorded paths that contain both sections/feed and notifications; comparing
        // counts before and after an action shows whether a new fetch was sent.
        int n = 0;
        for (okhttp3.mockwebserver.RecordedRequest r : server.requests()) {
            if (r.getPath().contains("sections/feed") && r.getPath().contains("notifications")) n++;
        }
        return n;
    }

    @Test
    public void recentTabListsNotificationsFromTheServerAndOpensThem() {
        await(() -> RemoteConfig.getAppConfig().FirstRunSections != null);
        // Waiting for FirstRunSections first means the fetch limit of 2 is set on the config after
        // it has loaded.
        RemoteConfig.getAppConfig().NotificationFetchLimitOverride = 2;
        LaunchActivity host = host(null);
        // The wait ends only when the notifications feed has reached its end and the list holds
        // three rows.
        await(() -> list(host.getWindow().getDecorView()) != null && manager.getAccountStore().getNotificationsSection().endOfFeed
                && list(host.getWindow().getDecorView()).getCount() == 3);
        ViewPager pager = host.findViewById(R.id.notification_sub_tab_pager);
        assertEquals(0, pager.getCurrentItem());
        ListView list = list(pager.getChildAt(0));
        // like, follow, then the next page's addedPost: the sharedwith entry belongs to the other tab; the feed ended, so no trailing row
        assertEquals("note-3", ((NotificationItem) list.getAdapter().getItem(2)).feedItem.getId());

        // Row 2 is the addedPost, and tapping it opens the magazine mag/m1 in a section screen.
        list.performItemClick(null, 2, 2);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("mag/m1", opened.getStringExtra("sid"));
        // a like without referrals, links or action URL opens nothing
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(host).getNextStartedActivity());

        int before = feedRequests();
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) pager.getAdapter().instantiateItem(pager, 0)).onRefresh();
        await(() -> feedRequests() > before);

        host.findViewById(R.id.notification_sub_tab_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedWithYouTabIsChosenByTheIntentAndListsOnlySharedItems() {
        // The sub-tab extra selects page 1 of the sub-tab pager and makes the sub-tab title
        // visible.
        Intent intent = new Intent().putExtra("extra_notification_subtab", NotificationsPagerAdapter.PAGE_TYPE_SHARED_WITH_YOU);
        LaunchActivity host = host(intent);
        ViewPager pager = host.findViewById(R.id.notification_sub_tab_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, host.findViewById(R.id.notification_sub_tab_title).getVisibility());
        // the tab the pager shows, once it has laid out its pages
        await(() -> pager.getChildCount() == 2);
        // Gets the fragment at index 1 through the adapter, only after both pages have been laid
        // out.
        SharedWithYouFragment shared = (SharedWithYouFragment) pager.getAdapter().instantiateItem(pager, 1);
        await(() -> shared.adapter != null && shared.adapter.getCount() == 2);
        // Row 0 is an item notification and opens comments; row 1 is a shared-with-you
        // notification and opens the shared-with-you magazine.
        assertEquals(NotificationItem.TYPE_ITEM, shared.adapter.getNotification(0).type);
        assertEquals(NotificationItem.TYPE_SHARED_WITH_YOU, shared.adapter.getNotification(1).type);

        shared.listView.performItemClick(null, 0, 0);
        Intent card = shadowOf(host).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), card.getComponent().getClassName());
        shared.listView.performItemClick(null, 1, 1);
        Intent magazine = shadowOf(host).getNextStartedActivity();
        assertEquals("auth/flipboard/curator/magazine/sharedwithyou", magazine.getStringExtra("sid"));
        // Opening that magazine's section screen must load items into the shared-with-you section.
        build(SectionActivity.class, magazine).setup();
        await(() -> !manager.getAccountStore().getSection("auth/flipboard/curator/magazine/sharedwithyou").items.isEmpty());
    }

    @Test
    public void guestIsAskedToSignIn() {
        // Removing the flipboard account leaves a guest, so no sub-tab pager is built and the
        // empty-state message shows instead.
        manager.getAccountStore().removeAccount("flipboard");
        LaunchActivity host = host(null);
        assertNull(host.findViewById(R.id.notification_sub_tab_pager));
        assertEquals(host.getString(R.string.notifications_empty_state_message),
                ((TextView) host.findViewById(R.id.account_description)).getText().toString());
        host.findViewById(R.id.create_button).performClick();
        Intent create = shadowOf(host).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), create.getComponent().getClassName());
        // Create must send extra_login as false and login must send it as true. Each check's
        // default is the opposite value, so a missing extra fails it.
        assertFalse(create.getBooleanExtra("extra_login", true));
        host.findViewById(R.id.login_button).performClick();
        assertTrue(shadowOf(host).getNextStartedActivity().getBooleanExtra("extra_login", false));
    }

    @Test
    public void showsOverTheHomesBottomSheet() {
        LaunchActivity host = host(null);
        // The fragment is found by using the bottom sheet layout id as its tag.
        NotificationsFragment fragment = (NotificationsFragment) host.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.bottom_sheet_layout_id));
        assertTrue(fragment.getView().findViewById(R.id.notification_sub_tab_pager) != null);
    }
}
