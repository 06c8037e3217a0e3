package flipboard.gui.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.k;
import android.support.v4.b.p;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.c_2;
import com.flipboard.bottomsheet.commons.a_2;
import com.flipboard.bottomsheet.commons.b_2;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ArticleHost;
import flipboard.activities.FlipboardFragment;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.SectionUpdateListener;
import flipboard.util.FeedIntents;

/**
 * Shows a sign-in prompt to anonymous users and a pager of notification sub-tabs to everyone else.
 * It can also be shown over a BottomSheetLayout.
 */
public final class NotificationsFragment extends FlipboardFragment implements b_2 {
    private AccountListener accountListener = new AccountListener();
    ViewPager viewPager;
    SlidingTabLayout slidingTabLayout;
    View subTabTitle;
    FrameLayout container;
    private NotificationsPagerAdapter pagerAdapter;
    private a_2 bottomSheetDelegate;

    public static NotificationsFragment newInstance(boolean showHeader) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra_show_header", showHeader);
        fragment.f(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The wrapper lets AccountListener swap the content once an account is created.
        this.container = new FrameLayout(j());
        this.container.addView(createContentView(inflater, this.container));
        return this.container;
    }

    final View createContentView(final LayoutInflater inflater, ViewGroup container) {
        final View view;
        Bundle arguments = p_3;
        if (FlipboardManager.getInstance().getUser().isAnonymous()) {
            view = inflater.inflate(R.layout.profile_anonymous_user, container, false);
            FLTextView message = (FLTextView) view.findViewById(R.id.account_description);
            message.setText(FlipboardManager.getInstance().appContext.getString(R.string.notifications_empty_state_message));
            view.findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountLoginActivity.start(j(), false, "notification_list");
                }
            });
            view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountLoginActivity.start(j(), true, "notification_list");
                }
            });
        } else {
            view = inflater.inflate(R.layout.notifications_sub_tabs, container, false);
            viewPager = (ViewPager) view.findViewById(R.id.notification_sub_tab_pager);
            slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.notification_sub_sliding_tabs);
            subTabTitle = view.findViewById(R.id.notification_sub_tab_title);

            pagerAdapter = new NotificationsPagerAdapter(m());
            viewPager.setAdapter(pagerAdapter);
            // The header stays visible only when newInstance was called with true.
            if (!arguments.getBoolean("extra_show_header")) {
                subTabTitle.setVisibility(View.GONE);
            }
            slidingTabLayout.setViewPager(1, viewPager, pagerAdapter);
            ArticleHost activityHost = getArticleHost();
            if (activityHost != null) {
                slidingTabLayout.setSelectedIndicatorColors(android.support.v4.content.b_2.c(activityHost, R.color.brand_red));
            }

            view.findViewById(R.id.notification_sub_tab_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedIntents.openSettings(inflater.getContext(), 1, null);
                }
            });
        }
        return view;
    }

    @Override
    public void w() {
        super.w();
        // the pager only exists for signed-in users
        if (viewPager != null) {
            // The intent extra holds a tab type, which is mapped to its page index. A value of -1
            // means no sub-tab was requested.
            int index = j().getIntent().getIntExtra("extra_notification_subtab", -1);
            if (index != -1) {
                viewPager.a(pagerAdapter.tabTypes.indexOfValue(index), false);
            }
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // Registered here and removed in y(). These two calls must stay paired.
        FlipboardManager.getInstance().addObserver(accountListener);

        a_2 delegate = getBottomSheetDelegate();
        delegate.f = (delegate.i.F == 0);
        // Read back under the same keys that e(Bundle) writes. A value of -1 means unset.
        if (savedInstanceState != null) {
            delegate.f = savedInstanceState.getBoolean("bottomsheet:savedBottomSheet", delegate.f);
            delegate.g = savedInstanceState.getInt("bottomsheet:backStackId", -1);
            delegate.a = savedInstanceState.getInt("bottomsheet:bottomSheetLayoutId", -1);
        }
    }

    @Override
    public void y() {
        super.y();
        FlipboardManager.getInstance().removeObserver(accountListener);
    }

    @Override
    public void a(boolean isVisibleToUser) {
        super.a(isVisibleToUser);
        FlipboardFragment currentFragment = null;
        // pagerAdapter is null for anonymous users, so nothing is forwarded to a child in that
        // case.
        if (pagerAdapter != null) {
            currentFragment = pagerAdapter.currentFragment;
        }
        if (currentFragment != null && currentFragment.o()) {
            currentFragment.a(isVisibleToUser);
        }
    }

    @Override
    public void e(boolean menuVisible) {
        FlipboardFragment currentFragment = null;
        if (pagerAdapter != null) {
            currentFragment = pagerAdapter.currentFragment;
        }
        if (currentFragment != null && currentFragment.o()) {
            currentFragment.e(menuVisible);
        }
        super.e(menuVisible);
    }

    /**
     * Shows this fragment over a {@link BottomSheetLayout}.
     *
     * @param fm            The FragmentManager this fragment is added to.
     * @param bottomSheetId The id of the BottomSheetLayout.
     */
    public final void showBottomSheet(p fm, int bottomSheetId) {
        a_2 delegate = getBottomSheetDelegate();
        delegate.c = false;
        delegate.d = true;
        delegate.a = bottomSheetId;
        // The bottom sheet layout id also serves as the transaction tag.
        fm.a().a(delegate.i, String.valueOf(bottomSheetId)).b();
    }

    @Override
    public c_2 a() {
        return new com.flipboard.bottomsheet.a_2() {
            @Override
            public void a(float progress, float offset, BottomSheetLayout alreadyAnimatedBy, View sheetView) {
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        a_2 delegate = getBottomSheetDelegate();
        if (!delegate.d) {
            delegate.c = false;
        }
    }

    @Override
    public void c() {
        a_2 delegate = getBottomSheetDelegate();
        if (!delegate.d && !delegate.c) {
            delegate.c = true;
        }
        super.c();
    }

    @Override
    public LayoutInflater b(Bundle savedInstanceState) {
        a_2 delegate = getBottomSheetDelegate();
        LayoutInflater inflater = super.b(savedInstanceState);

        /* bottomSheet */
        if (delegate.f) {
            BottomSheetLayout bottomSheetLayout = null;

            if (delegate.b == null) {

                k parentFragment = delegate.i.D;
                if (parentFragment != null) {
                /* Nested with another Fragment. Try to get bottomSheetLayout from the
                 * containing parent Fragment view
                 */
                    View v = parentFragment.P;
                    if (v != null) {
                        bottomSheetLayout = (BottomSheetLayout) v.findViewById(delegate.a);
                    }
                } else {
                /* Not nested in another Fragment. Try to get bottomSheetLayout from
                 * the containing Activity.
                 */
                    Activity activity = delegate.i.j();
                    if (activity != null) {
                        bottomSheetLayout = (BottomSheetLayout) activity.findViewById(delegate.a);
                    }
                }
                delegate.b = bottomSheetLayout;
            } else {
                bottomSheetLayout = delegate.b;
            }

            // The lookup result is cached. The inflater uses the found layout's context when there
            // is one.
            delegate.b = bottomSheetLayout;
            if (delegate.b != null)
                inflater = LayoutInflater.from(delegate.b.getContext());
            else
                inflater = LayoutInflater.from(delegate.i.i());
        }
        return inflater;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        a_2 delegate = getBottomSheetDelegate();
        /* bottomSheet */
        if (delegate.f) {
            View view = delegate.i.P;
            // In bottom-sheet mode, this fragment's view must not have been placed in a container
            // view.
            if (view != null && view.getParent() != null) {
                throw new IllegalStateException("BottomSheetFragment can not be attached to a container view");
            }
        }
    }

    @Override
    public void d() {
        super.d();

        a_2 delegate = getBottomSheetDelegate();
        if (delegate.b != null) {
            delegate.e = false;
            delegate.b.a(delegate.i.P, delegate.h.a());
            delegate.b.a(delegate);
        }
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        a_2 delegate = getBottomSheetDelegate();
        // Only false is written. A true value comes back through the default computed in
        // a(Bundle).
        if (!delegate.f)
            outState.putBoolean("bottomsheet:savedBottomSheet", false);
        if (delegate.g != -1)
            outState.putInt("bottomsheet:backStackId", delegate.g);
        if (delegate.a != -1) {
            outState.putInt("bottomsheet:bottomSheetLayoutId", delegate.a);
        }
    }

    @Override
    public void f() {
        a_2 delegate = getBottomSheetDelegate();
        if (delegate.b != null) {
            delegate.e = true;
            delegate.b.a((Runnable) null);
            delegate.b = null;
        }
        super.f();
    }

    /**
     * Created lazily so that every lifecycle callback shares one delegate.
     */
    private a_2 getBottomSheetDelegate() {
        if (bottomSheetDelegate == null) {
            bottomSheetDelegate = new a_2(this);
        }
        return bottomSheetDelegate;
    }

    final class AccountListener implements SectionUpdateListener {
        @Override
        public void onSectionUpdate(Object section, Object key, Object who) {
            FlipboardManager.EventType updateType = (FlipboardManager.EventType) key;
            if (updateType == FlipboardManager.EventType.FLIPBOARD_ACCOUNT_CREATED) {
                // View changes are posted to the main thread. The rebuild is skipped once the
                // fragment has no activity.
                FlipboardManager.getInstance().postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        android.support.v4.b.l activity = j();
                        if (activity != null) {
                            // Rebuilt for the current user state and replaces whatever the wrapper
                            // held before.
                            View hiddenView = createContentView(LayoutInflater.from(activity), container);
                            container.removeAllViews();
                            container.addView(hiddenView);
                        }
                    }
                });
            }
        }
    }
}
