/*
 * Shows the recent-notifications list, built from the account's notifications section without
 * hidden items or items of type "sharedwith". onCreateView registers this fragment as the
 * section's observer, starts a load through loadSection, and then fills the list from the items
 * the section already holds. Each END_UPDATE later rebuilds the rows through populateList, which
 * hands them to the adapter on the UI thread. Pull-to-refresh reruns loadSection. The listening
 * flag records whether the observer is registered, so onDestroy removes it only while it is. Taps
 * route by notification type to a magazine, a social card, a section link or an action URL.
 */
package flipboard.gui.notifications;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.RemoteConfig;
import flipboard.service.Section;
import flipboard.service.SectionLoader;
import flipboard.toolbox.SectionUpdateListener;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.CrashReporter;
import flipboard.util.FeedIntents;

import java.util.ArrayList;
import java.util.List;

public final class RecentNotificationsFragment extends FlipboardFragment implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, SectionUpdateListener {

    NotificationsAdapter adapter;
    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    View emptyView;
    private Section section;
    /**
     * True from addObserver in loadSection until the observer is removed at end of feed or in
     * onDestroy.
     */
    private boolean listening = false;

    public static RecentNotificationsFragment newInstance() {
        RecentNotificationsFragment fragment = new RecentNotificationsFragment();
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardManager appManager = FlipboardManager.getInstance();

        View rootView = inflater.inflate(R.layout.notifications_fragment_layout, container, false);

        listView = (ListView) rootView.findViewById(R.id.notifications_list);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        emptyView = rootView.findViewById(R.id.empty_view);
        View findFriends = rootView.findViewById(R.id.find_friends_button);
        findFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedIntents.openFindFriends(getContext(), FlipboardManager.getInstance().getAccountStore().account, "notification");
            }
        });

        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red);

        // When the section is null, no adapter or click listener is set and a refresh only stops
        // the spinner.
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
                // Items of type "sharedwith" belong to the other tab and are dropped here, after
                // hidden items were already skipped.
                if (!item.getNotificationType().equals("sharedwith")) {
                    notificationList.add(notificationItem);
                }
            }
        }

        // The "more" row is added only while the feed has further pages and the manager state is
        // ready; for example, 5 visible items with endOfFeed false give 6 rows.
        if (!section.endOfFeed && FlipboardManager.getInstance().getState().isReady()) {
            // Trailing entry without a feed item
            notificationList.add(new NotificationItem(NotificationItem.TYPE_MORE, null));
        }
        // Posting to the UI thread lets this method be called from section callbacks as well as
        // from onCreateView.
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setNotifications(notificationList);
            }
        });
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only TYPE_ITEM rows react, so a tap on the "more" row does nothing here.
        NotificationItem notificationItem = adapter.getNotification(position);
        if (notificationItem.type == NotificationItem.TYPE_ITEM) {
            FeedItem feedItem = notificationItem.feedItem;
            String interactionCategory = feedItem.getNotificationType();
            // Notifications that are not "follow" and have referring items open a magazine or a
            // social card. Follow notifications and those without referrers fall through to the
            // first section link, then to the action URL.
            if (!interactionCategory.equals("follow")
                    && (feedItem.getReferredByItems() != null && !feedItem.getReferredByItems().isEmpty())) {
                ArticleHost activity = getArticleHost();
                // Nothing opens when the host is null or not active.
                if (activity != null && activity.active) {
                    FeedSectionLink sectionLink = feedItem.getMagazineSectionLink();
                    // "addedPost" and "acceptedYourInvite" open the magazine when a section link
                    // exists. A link without a remoteid is logged instead of opened.
                    if ((interactionCategory.equals("addedPost")
                            || interactionCategory.equals("acceptedYourInvite"))
                            && sectionLink != null) {
                        if (TextUtils.isEmpty(sectionLink.remoteid)) {
                            CrashReporter.logCrash(new IllegalArgumentException("Trying to open SectionLink with no remoteid"),
                                    "Section title: " + sectionLink.title);
                        } else {
                            // The link is resolved to the account's section for it, and that
                            // section's remote id goes into the intent.
                            Intent intent = FeedIntents.createSectionIntent(activity,
                                    FlipboardManager.getInstance().getAccountStore().getSectionForLink(sectionLink).meta.getRemoteid(),
                                    "notification_list");
                            activity.startActivity(intent);
                        }
                    } else {
                        // The first referring item is opened as a social card, labelled with the
                        // notification author's display name.
                        FeedIntents.openSocialCard(activity, section, feedItem.getReferredByItems().get(0), "notification_list", false, true, feedItem.getAuthorDisplayName());
                    }
                }
            } else if (feedItem.getSectionLinks() != null && !feedItem.getSectionLinks().isEmpty()) {
                FeedSectionLink sectionLink = feedItem.getSectionLinks().get(0);
                FeedIntents.openSectionLink(getActivity(), sectionLink, "notification_list");
            } else if (feedItem.getActionURL() != null) {
                // A failure to parse or open the URL is logged together with the URL and goes no
                // further.
                try {
                    Uri uri = Uri.parse(feedItem.getActionURL());
                    FlipboardUrlHandler.open(getContext(), uri, "notification_list", null);
                } catch (Exception ex) {
                    CrashReporter.logCrash(ex, feedItem.getActionURL());
                }
            }
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // An enter event is logged each time this tab becomes visible.
        if (isVisibleToUser) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, "notification_recent")
                    .submit();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (listening) {
            // The observer is removed from the section the account store returns now, not from the
            // stored field.
            FlipboardManager.getInstance().getAccountStore().getNotificationsSection().removeObserver(this);
            listening = false;
        }
    }

    @Override
    public final void onSectionUpdate(Object o, Object updateStateObject, Object updateMessageObject) {
        Section section = (Section) o;
        Section.UpdateState updateState = (Section.UpdateState) updateStateObject;
        // EXCEPTION and RELOGIN also count as a finished update for the end-of-feed check below.
        boolean updateIsDone = updateState == Section.UpdateState.END_UPDATE
                || updateState == Section.UpdateState.EXCEPTION
                || updateState == Section.UpdateState.RELOGIN;
        if (updateIsDone) {
            // Observation stops only when a finished update leaves the feed complete; otherwise
            // this fragment keeps receiving later updates.
            if (section.endOfFeed) {
                section.removeObserver(this);
                listening = false;
            }
        }
        // Only END_UPDATE rebuilds the list and clears the refresh spinner.
        if (updateState == Section.UpdateState.END_UPDATE) {
            List<FeedItem> list = section.getNewItems();
            if (!list.isEmpty()) {
                // New items go to the manager and account-store listeners are notified before the
                // rows are rebuilt.
                FlipboardManager.getInstance().handleNewItems(section, list);
                FlipboardManager.getInstance().getAccountStore().notifyChanged();
            }
            populateList(section);
            // isRefreshing is read on the calling thread; only the reset is posted to the UI
            // thread.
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
        // Registers the observer before starting the load so this load's updates are received; the
        // fetch limit comes from remote config.
        section.addObserver(this);
        listening = true;
        SectionLoader.load(section, RemoteConfig.getAppConfig().NotificationFetchLimitOverride);
    }

    @Override
    public final void onRefresh() {
        // Without a section there is nothing to load, so the spinner started by the pull gesture
        // is stopped at once.
        if (section != null) {
            loadSection();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
