/*
 * Entry screen. On first launch, until the picker has stored "first_launch_completed", it forwards
 * to FirstLaunchCategoryPickerActivity and finishes. Otherwise it builds the home column in code:
 * account buttons shown only to guests, notifications and settings buttons, and a tab strip over a
 * ViewPager. refresh rebuilds the shared sections list from followed sections plus magazines and
 * notifies both the adapter and the tab strip; it runs once at create and again on every later
 * resume, and the inner adapter reads that same list.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.board.SlidingTitleLayout;
import flipboard.gui.board.TabProvider;
import flipboard.gui.notifications.NotificationsFragment;
import flipboard.model.Magazine;
import flipboard.service.Section;
import flipboard.util.FeedIntents;

/**
 * Launcher. Starts the first-launch flow until it is done; afterwards shows the home screen:
 * sign-in buttons for guests, notifications, settings and the sections the user follows, one page each under a
 * tab strip. Widget extras: "appWidgetIds",
 * "launch_from", EXTRA_WIDGET_SIZE, EXTRA_WIDGET_TAP_TARGET, "extra_start_page_index".
 */
public class LaunchActivity extends ArticleHost {

    public ViewPager sectionList;
    public SlidingTitleLayout tabs;
    public Button notifications;
    public Button settings;
    public final SectionsAdapter adapter = new SectionsAdapter();
    /**
     * Written only by refresh and read by SectionsAdapter: followed sections first, then magazine
     * sections not already listed.
     */
    final List<Section> sections = new ArrayList<>();
    /**
     * Kept so refresh can hide the account buttons once the user is no longer a guest.
     */
    View guestButtons;

    public static Intent createIntent(Context context) {
        return new Intent(context, LaunchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both tests are needed: the stored flag ends the first-launch flow even while
        // isFirstLaunch still reports true.
        if (flipboardManager.isFirstLaunch() && !flipboardManager.getSharedPreferences().getBoolean("first_launch_completed", false)) {
            startActivity(new Intent(this, FirstLaunchCategoryPickerActivity.class));
            finish();
            // Returns before any view exists, leaving sectionList null, which onResume checks.
            return;
        }
        LinearLayout content = ActivityUtils.plainScreen(this, getString(R.string.flipboard_app_title), false);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button login = new Button(this);
        login.setText(R.string.login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two account buttons differ only in the boolean passed to
                // AccountLoginActivity.start.
                AccountLoginActivity.start(LaunchActivity.this, true, "home");
            }
        });
        Button create = new Button(this);
        create.setText(R.string.fl_account_create_button_title);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountLoginActivity.start(LaunchActivity.this, false, "home");
            }
        });
        buttons.addView(login);
        buttons.addView(create);
        content.addView(buttons);
        guestButtons = buttons;

        LinearLayout links = new LinearLayout(this);
        notifications = new Button(this);
        notifications.setText(R.string.notifications_title);
        notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifications open as a bottom sheet placed in the container with id
                // bottom_sheet_layout_id.
                NotificationsFragment.newInstance(true).showBottomSheet(getSupportFragmentManager(), R.id.bottom_sheet_layout_id);
            }
        });
        settings = new Button(this);
        settings.setText(R.string.settings_button);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedIntents.openSettings(LaunchActivity.this, 0, "home");
            }
        });
        links.addView(notifications);
        links.addView(settings);
        content.addView(links);

        tabs = new SlidingTitleLayout(this);
        content.addView(tabs);
        sectionList = new ViewPager(this);
        sectionList.setAdapter(adapter);
        // The strip is bound to the pager before refresh gives it the elements to show.
        tabs.setPager(sectionList);
        content.addView(sectionList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // refresh uses guestButtons, tabs and adapter, so it runs only after all three are built.
        refresh();
        int startIndex = getIntent().getIntExtra("extra_start_page_index", 0);
        // Index 0 is already the default page, and an out-of-range index is ignored: with 3
        // sections, an extra of 5 leaves the pager on page 0.
        if (startIndex > 0 && startIndex < sections.size()) {
            sectionList.setCurrentItem(startIndex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sectionList is null when onCreate forwarded to the picker, and refresh would then reach
        // views that were never built.
        if (sectionList != null) {
            refresh();
        }
    }

    void refresh() {
        guestButtons.setVisibility(user.isGuest() ? View.VISIBLE : View.GONE);
        sections.clear();
        List<Section> userSections = user.getSections();
        // getSections can return null; the magazines are still added in that case.
        if (userSections != null) {
            sections.addAll(userSections);
        }
        for (Magazine magazine : user.getMagazines()) {
            // Each magazine is resolved to its section through its link, and contains skips a
            // section already in the list, so a followed magazine is not shown twice.
            Section section = user.getSectionForLink(magazine.getSectionLink());
            if (!sections.contains(section)) {
                sections.add(section);
            }
        }
        // The adapter is notified first, then the tab strip re-reads titles from it.
        adapter.notifyDataSetChanged();
        tabs.setElements(adapter);
    }

    /** One page per followed section: its title, tapped to open it. */
    public class SectionsAdapter extends PagerAdapter implements TabProvider {
        @Override
        public int getCount() {
            return sections.size();
        }

        @Override
        public boolean isFullWidth(int position) {
            return false;
        }

        @Override
        public boolean isDisabled(int position) {
            return false;
        }

        @Override
        public CharSequence getTitle(int position) {
            Section section = sections.get(position);
            // Sections without a title are labelled by their remote id.
            return section.getTitle() != null ? section.getTitle() : section.meta.getRemoteid();
        }

        @Override
        public int getOffset(int position) {
            return 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            TextView page = new TextView(container.getContext());
            page.setText(getTitle(position));
            page.setTag(getTitle(position));
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured position matches the current list because getItemPosition makes
                    // the pager rebuild every page after each refresh.
                    FeedIntents.openSection(LaunchActivity.this, sections.get(position), "home");
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned by instantiateItem.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so pages
            // never show a stale section after the list changes.
            return POSITION_NONE;
        }
    }

    @Override
    public String getPageName() {
        return "home";
    }
}
