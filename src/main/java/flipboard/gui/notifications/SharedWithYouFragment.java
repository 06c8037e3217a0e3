/*
 * Shows only the notifications of type "sharedwith" from the same account notifications section
 * the recent tab reads. The lifecycle matches the recent tab: onCreateView observes the section
 * and starts a load, populateList filters items and posts rows to the adapter, END_UPDATE rebuilds
 * them, and refresh reloads. When at least one shared item is present, a trailing row opens a
 * fixed shared-with-you magazine section, created in the account store on first use.
 */
package flipboard.gui.notifications;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.ArticleHost;
import flipboard.activities.FlipboardFragment;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.AccountStore;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteConfig;
import flipboard.service.Section;
import flipboard.service.SectionLoader;
import flipboard.toolbox.SectionUpdateListener;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FeedIntents;

import java.util.ArrayList;
import java.util.List;

public final class SharedWithYouFragment extends FlipboardFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, SectionUpdateListener {

    public static SharedWithYouFragment newInstance() {
        SharedWithYouFragment fragment = new SharedWithYouFragment();
        return fragment;
    }
    NotificationsAdapter adapter;
    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;

    View emptyView;
    private Section section;
    /**
     * True while this fragment is registered as the section's observer; it lets onDestroy skip
     * removal when already detached.
     */
    private boolean listening = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardManager appManager = FlipboardManager.getInstance();

        View rootView = inflater.inflate(R.layout.notifications_shared_with_you_fragment_layout, container, false);

        listView = (ListView) rootView.findViewById(R.id.notifications_list);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        emptyView = rootView.findViewById(R.id.empty_view);
        View findFriends = rootView.findViewById(R.id.find_friends_button);
        findFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedIntents.openFindFriends(getContext(),FlipboardManager.getInstance().getAccountStore().account,"notification");
            }
        });

        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red);

        // Both tabs observe this same section object and differ only in how they filter its items.
        section = appManager.getAccountStore().getNotificationsSection();
        if (section != null) {
            adapter = new NotificationsAdapter(getArticleHost());
            // The load starts before the cached items are shown, and its results arrive later
            // through onSectionUpdate.
            loadSection();
            populateList(section);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setEmptyView(emptyView);
        }
        return rootView;
    }


    private void populateList(Section section) {
        final List<FeedItem> list = section.items;
        final List<NotificationItem> notificationList = new ArrayList<>();
        AccountStore accountStore = FlipboardManager.getInstance().getAccountStore();
        for (FeedItem item : list) {
            if (!accountStore.isHidden(item)) {

                final NotificationItem notificationItem = NotificationItem.fromFeedItem(item);
                // Keeps only "sharedwith" items, the complement of the recent tab's filter; hidden
                // items were already skipped.
                if (item.getNotificationType().equals("sharedwith")) {
                    notificationList.add(notificationItem);
                }
            }
        }

        // The trailing row is added only if some shared item passed the filter; for example, 3
        // shared items give 4 rows and none gives no rows, so the empty view shows.
        if (notificationList.size() > 0) {
            // Trailing entry that opens the full shared-with-you section
            notificationList.add(new NotificationItem(NotificationItem.TYPE_SHARED_WITH_YOU, null));

        }

        // Rows are posted to the UI thread so that section callbacks can also call this method.
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setNotifications(notificationList);
            }
        });
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationItem notificationItem = adapter.getNotification(position);
        AccountStore accountStore = FlipboardManager.getInstance().getAccountStore();
        // The trailing row opens the section with a fixed remote id; any other row type besides
        // TYPE_ITEM is ignored.
        if (notificationItem.type == NotificationItem.TYPE_SHARED_WITH_YOU) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                String remoteid = "auth/flipboard/curator/magazine/sharedwithyou";

                Section magazineSection = accountStore.getSection(remoteid);
                // On first use a section is built for that id and added to the account store, so
                // later taps find it through getSection.
                if (magazineSection == null) {
                    magazineSection = new Section(remoteid, null, "", "flipboard", null, false);
                    accountStore.addSection(magazineSection);
                }
                // The refresh flag is cleared on every tap, whether the section was found or newly
                // made.
                magazineSection.needsRefresh = false;
                FeedIntents.openSection(activity, magazineSection, "notification_list");
            }

        } else if (notificationItem.type == NotificationItem.TYPE_ITEM) {
            final FeedItem feedItem = notificationItem.feedItem;
            String interactionCategory = feedItem.getNotificationType();
            // Unlike the recent tab, there is no magazine branch and no action-URL fallback: items
            // with referrers open a social card, and otherwise the first section link is opened.
            if (!interactionCategory.equals("follow") && (feedItem.getReferredByItems() != null && !feedItem.getReferredByItems().isEmpty())) {
                ArticleHost activity = getArticleHost();
                // Nothing opens when the host is null or not active.
                if (activity != null && activity.active) {
                    FeedIntents.openSocialCard(activity, section, feedItem.getReferredByItems().get(0), "notification_list", false, true,feedItem.getAuthorDisplayName());
                }
            } else if (feedItem.getSectionLinks() != null && !feedItem.getSectionLinks().isEmpty()) {
                FeedSectionLink sectionLink = feedItem.getSectionLinks().get(0);
                FeedIntents.openSectionLink(getActivity(),sectionLink, "notification_list");
            }
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Logged each time this tab becomes visible, under its own type.
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, "notification_shared_with_you")
                    .submit();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (listening) {
            // The observer is removed from the account store's current notifications section, not
            // from the stored field.
            FlipboardManager.getInstance().getAccountStore().getNotificationsSection().removeObserver(this);
            listening = false;
        }
    }

    @Override
    public final void onSectionUpdate(Object o, Object updateStateObject, Object updateMessageObject) {
        Section section = (Section) o;
        Section.UpdateState updateState = (Section.UpdateState) updateStateObject;
        // EXCEPTION and RELOGIN also count as a finished update for the end-of-feed check.
        boolean updateIsDone = updateState == Section.UpdateState.END_UPDATE
                || updateState == Section.UpdateState.EXCEPTION
                || updateState == Section.UpdateState.RELOGIN;
        if (updateIsDone) {
            if (section.endOfFeed) {
                section.removeObserver(this);
                listening = false;
            }
        }
        // Only END_UPDATE hands new items on, rebuilds the rows and clears the spinner.
        if (updateState == Section.UpdateState.END_UPDATE) {
            List<FeedItem> list = section.getNewItems();
            if (!list.isEmpty()) {
                FlipboardManager.getInstance().handleNewItems(section, list);
                FlipboardManager.getInstance().getAccountStore().notifyChanged();
            }
            populateList(section);
            // The refreshing state is read here and only the reset is posted to the UI thread.
            if (swipeRefreshLayout.isRefreshing()) {
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    private void loadSection() {
        // The observer is registered before the load starts so that this load's updates are
        // received.
        section.addObserver(this);
        listening = true;
        SectionLoader.load(section, RemoteConfig.getAppConfig().NotificationFetchLimitOverride);
    }

    @Override
    public final void onRefresh() {
        // With no section, the spinner started by the gesture is stopped at once.
        if (section != null) {
            loadSection();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }



}
