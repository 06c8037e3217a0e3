/*
 * Supplies the two tabs of the notifications pager. Each tab position is mapped through pageTypes
 * to a page type. getItem switches on that type to build a new fragment, and getPageTitle switches
 * on it to look up a localized title. getCount returns the map's size, so the two entries put in
 * the constructor set the number of tabs.
 */
package flipboard.gui.notifications;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseIntArray;

import flipboard.activities.FlipboardFragment;
import flipboard.app.R;
import flipboard.gui.tabs.TabsPagerAdapter;
import flipboard.service.FlipboardManager;

public final class NotificationsPagerAdapter extends TabsPagerAdapter<FlipboardFragment> {

    static final int PAGE_TYPE_RECENT = 0;
    static final int PAGE_TYPE_SHARED_WITH_YOU = 1;

    /**
     * Maps tab position to page type, so the order of the tabs is set by the puts in the
     * constructor.
     */
    final SparseIntArray pageTypes = new SparseIntArray(2);

    public NotificationsPagerAdapter(FragmentManager manager) {
        super(manager);

        pageTypes.put(0, PAGE_TYPE_RECENT);
        pageTypes.put(1, PAGE_TYPE_SHARED_WITH_YOU);
    }

    @Override
    public final int getItemViewType(int position) {
        // All positions share view type 0.
        return 0;
    }

    @Override
    public final Fragment getItem(int position) {
        // Creates a new fragment on every call: position 0 yields the recent list and position 1
        // yields the shared-with-you list.
        switch (pageTypes.get(position)) {
            case PAGE_TYPE_RECENT:
                return RecentNotificationsFragment.newInstance();
            case PAGE_TYPE_SHARED_WITH_YOU:
                return SharedWithYouFragment.newInstance();
            default:
                throw new IllegalStateException("Trying to create fragment for invalid position: "
                        + position);
        }
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        switch (pageTypes.get(position)) {
            case PAGE_TYPE_RECENT:
                // Titles are read through the application context held by the manager rather than
                // through an attached activity.
                return FlipboardManager.getInstance().getAppContext().getString(R.string.notification_tab_recent);
            case PAGE_TYPE_SHARED_WITH_YOU:
                return FlipboardManager.getInstance().getAppContext().getString(R.string.shared_with_you);
            default:
                throw new IllegalStateException("Try to get title for invalid position: "
                        + position);
        }
    }

    @Override
    public final int getCount() {
        // The count follows the map size, which is two here.
        return pageTypes.size();
    }
}
