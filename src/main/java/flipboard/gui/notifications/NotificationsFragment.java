/*
 * NotificationsFragment shows a sign-in prompt to guests and a paged set of notification sub-tabs
 * to signed-in users. The content sits inside a FrameLayout so that an account-created event can
 * swap in the signed-in view without replacing the fragment's root. Visibility hints and menu
 * visibility are passed on to the pager's current child fragment. The fragment can also be shown
 * as a bottom sheet. Its lifecycle callbacks drive one lazily created BottomSheetFragmentDelegate:
 * onCreate decides and restores the sheet state, onGetLayoutInflater finds the BottomSheetLayout,
 * onStart shows the view in it, and onDestroyView dismisses it.
 */
package flipboard.gui.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.ViewTransformer;
import com.flipboard.bottomsheet.commons.BottomSheetFragmentDelegate;
import com.flipboard.bottomsheet.commons.BottomSheetFragmentInterface;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ArticleHost;
import flipboard.activities.FlipboardFragment;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.SectionUpdateListener;
import flipboard.util.FeedIntents;

public final class NotificationsFragment extends FlipboardFragment implements BottomSheetFragmentInterface {
    /**
     * One instance is kept so that onDestroy removes the same object onCreate added.
     */
    private AccountListener accountListener = new AccountListener();
    ViewPager viewPager;
    SlidingTabLayout slidingTabLayout;
    View subTabTitle;
    /**
     * The fragment's root view. Its single child is replaced when an account is created, while the
     * root itself stays the same.
     */
    FrameLayout container;
    private NotificationsPagerAdapter pagerAdapter;
    private BottomSheetFragmentDelegate bottomSheetDelegate;

    /**
     * The signed-in branch of createContentView calls getArguments().getBoolean, so the arguments
     * bundle must be set, as this factory does. A false flag hides the sub-tab title.
     */
    public static NotificationsFragment newInstance(boolean showHeader) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra_show_header", showHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.container = new FrameLayout(getActivity());
        this.container.addView(createContentView(inflater, this.container));
        return this.container;
    }

    /**
     * Chooses the layout from the guest state at the time of the call. It runs from onCreateView
     * and again from AccountListener. The guest branch leaves viewPager and pagerAdapter
     * untouched, which are null on the first call, and onResume and the visibility methods check
     * for that.
     */
    final View createContentView(final LayoutInflater inflater, ViewGroup container) {
        final View view;
        Bundle arguments = getArguments();
        if (FlipboardManager.getInstance().getAccountStore().isGuest()) {
            view = inflater.inflate(R.layout.profile_anonymous_user, container, false);
            FLTextView message = (FLTextView) view.findViewById(R.id.account_description);
            message.setText(FlipboardManager.getInstance().appContext.getString(R.string.notifications_empty_state_message));
            view.findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The create and login buttons differ only in the boolean passed here.
                    AccountLoginActivity.start(getActivity(), false, "notification_list");
                }
            });
            view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountLoginActivity.start(getActivity(), true, "notification_list");
                }
            });
        } else {
            view = inflater.inflate(R.layout.notifications_sub_tabs, container, false);
            viewPager = (ViewPager) view.findViewById(R.id.notification_sub_tab_pager);
            slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.notification_sub_sliding_tabs);
            subTabTitle = view.findViewById(R.id.notification_sub_tab_title);

            pagerAdapter = new NotificationsPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            if (!arguments.getBoolean("extra_show_header")) {
                subTabTitle.setVisibility(View.GONE);
            }
            slidingTabLayout.setViewPager(SlidingTabLayout.MODE_FIXED, viewPager, pagerAdapter);
            ArticleHost activityHost = getArticleHost();
            // activityHost is also passed as the Context for the colour lookup, so the indicator
            // colour is set only when a host exists.
            if (activityHost != null) {
                slidingTabLayout.setSelectedIndicatorColors(android.support.v4.content.ContextCompat.getColor(activityHost, R.color.brand_red));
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
    public void onResume() {
        super.onResume();
        // the pager only exists for signed-in users
        if (viewPager != null) {
            // The intent extra is read on every resume and never removed, so while the intent
            // carries it the pager returns to that sub-tab on each resume. The value is mapped to
            // a page index through pageTypes.indexOfValue, and false skips the smooth scroll.
            int index = getActivity().getIntent().getIntExtra("extra_notification_subtab", -1);
            if (index != -1) {
                viewPager.setCurrentItem(pagerAdapter.pageTypes.indexOfValue(index), false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy(). These two calls must stay paired.
        FlipboardManager.getInstance().addObserver(accountListener);

        BottomSheetFragmentDelegate delegate = getBottomSheetDelegate();
        // A fragment added without a container view has id 0, as showBottomSheet does by adding
        // with only a tag. Only such a fragment defaults to showing as a bottom sheet.
        delegate.showsBottomSheet = (delegate.fragment.getId() == 0);
        // Read back under the same keys that onSaveInstanceState writes. A value of -1 means unset.
        if (savedInstanceState != null) {
            delegate.showsBottomSheet = savedInstanceState.getBoolean("bottomsheet:savedBottomSheet", delegate.showsBottomSheet);
            delegate.backStackId = savedInstanceState.getInt("bottomsheet:backStackId", -1);
            delegate.bottomSheetLayoutId = savedInstanceState.getInt("bottomsheet:bottomSheetLayoutId", -1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FlipboardManager.getInstance().removeObserver(accountListener);
    }

    /**
     * The forwarded hint reaches the child only when the child is added, because the adapter's
     * current fragment may not be attached yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FlipboardFragment currentFragment = null;
        if (pagerAdapter != null) {
            currentFragment = pagerAdapter.currentFragment;
        }
        if (currentFragment != null && currentFragment.isAdded()) {
            currentFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Children are updated before this fragment's own menu visibility changes.
        FlipboardFragment currentFragment = null;
        if (pagerAdapter != null) {
            currentFragment = pagerAdapter.currentFragment;
        }
        if (currentFragment != null && currentFragment.isAdded()) {
            currentFragment.setMenuVisibility(menuVisible);
        }
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Shows this fragment over a {@link BottomSheetLayout}.
     *
     * @param fm            The FragmentManager this fragment is added to.
     * @param bottomSheetId The id of the BottomSheetLayout.
     */
    public final void showBottomSheet(FragmentManager fm, int bottomSheetId) {
        // Marks the sheet as shown by this call and records the layout id that onGetLayoutInflater
        // looks up. The id, written as a string, is also the transaction tag, and because no
        // container is given the fragment's id stays 0.
        BottomSheetFragmentDelegate delegate = getBottomSheetDelegate();
        delegate.dismissed = false;
        delegate.shownByMe = true;
        delegate.bottomSheetLayoutId = bottomSheetId;
        fm.beginTransaction().add(delegate.fragment, String.valueOf(bottomSheetId)).commit();
    }

    @Override
    public ViewTransformer getViewTransformer() {
        // The returned transformer leaves the sheet view unchanged. onStart passes it to
        // showWithSheetView through the delegate.
        return new com.flipboard.bottomsheet.BaseViewTransformer() {
            @Override
            public void transformView(float progress, float offset, BottomSheetLayout alreadyAnimatedBy, View sheetView) {
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        BottomSheetFragmentDelegate delegate = getBottomSheetDelegate();
        // When showBottomSheet did not show the fragment, each attach clears the dismissed flag,
        // and onDetach sets it again.
        if (!delegate.shownByMe) {
            delegate.dismissed = false;
        }
    }

    @Override
    public void onDetach() {
        BottomSheetFragmentDelegate delegate = getBottomSheetDelegate();
        if (!delegate.shownByMe && !delegate.dismissed) {
            delegate.dismissed = true;
        }
        super.onDetach();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        BottomSheetFragmentDelegate delegate = getBottomSheetDelegate();
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);

        /* bottomSheet */
        if (delegate.showsBottomSheet) {
            BottomSheetLayout bottomSheetLayout = null;

            if (delegate.bottomSheetLayout == null) {

                Fragment parentFragment = delegate.fragment.getParentFragment();
                if (parentFragment != null) {
                /* Nested with another Fragment. Try to get bottomSheetLayout from the
                 * containing parent Fragment view
                 */
                    View v = parentFragment.getView();
                    if (v != null) {
                        bottomSheetLayout = (BottomSheetLayout) v.findViewById(delegate.bottomSheetLayoutId);
                    }
                } else {
                /* Not nested in another Fragment. Try to get bottomSheetLayout from
                 * the containing Activity.
                 */
                    Activity activity = delegate.fragment.getActivity();
                    if (activity != null) {
                        bottomSheetLayout = (BottomSheetLayout) activity.findViewById(delegate.bottomSheetLayoutId);
                    }
                }
                delegate.bottomSheetLayout = bottomSheetLayout;
            } else {
                bottomSheetLayout = delegate.bottomSheetLayout;
            }

            delegate.bottomSheetLayout = bottomSheetLayout;
            if (delegate.bottomSheetLayout != null)
                inflater = LayoutInflater.from(delegate.bottomSheetLayout.getContext());
            else
                inflater = LayoutInflater.from(delegate.fragment.getContext());
        }
        return inflater;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BottomSheetFragmentDelegate delegate = getBottomSheetDelegate();
        /* bottomSheet */
        if (delegate.showsBottomSheet) {
            // onStart hands this view to the sheet layout, so in sheet mode the view must not
            // already have a parent.
            View view = delegate.fragment.getView();
            if (view != null && view.getParent() != null) {
                throw new IllegalStateException("BottomSheetFragment can not be attached to a container view");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        BottomSheetFragmentDelegate delegate = getBottomSheetDelegate();
        // Runs only after onGetLayoutInflater found a layout. The delegate is registered as the
        // dismiss listener on each start.
        if (delegate.bottomSheetLayout != null) {
            delegate.viewDestroyed = false;
            delegate.bottomSheetLayout.showWithSheetView(delegate.fragment.getView(), delegate.fragmentInterface.getViewTransformer());
            delegate.bottomSheetLayout.addOnSheetDismissedListener(delegate);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BottomSheetFragmentDelegate delegate = getBottomSheetDelegate();
        // Only false is written. A true value comes back through the default computed in
        // onCreate(Bundle).
        if (!delegate.showsBottomSheet)
            outState.putBoolean("bottomsheet:savedBottomSheet", false);
        // A backStackId of -1 is not written, and onCreate reads a missing key back as -1.
        if (delegate.backStackId != -1)
            outState.putInt("bottomsheet:backStackId", delegate.backStackId);
        if (delegate.bottomSheetLayoutId != -1) {
            outState.putInt("bottomsheet:bottomSheetLayoutId", delegate.bottomSheetLayoutId);
        }
    }

    @Override
    public void onDestroyView() {
        BottomSheetFragmentDelegate delegate = getBottomSheetDelegate();
        // viewDestroyed is set before dismissSheet runs. The cached layout is cleared, so onStart
        // does not show the sheet again until onGetLayoutInflater finds it anew.
        if (delegate.bottomSheetLayout != null) {
            delegate.viewDestroyed = true;
            delegate.bottomSheetLayout.dismissSheet(null);
            delegate.bottomSheetLayout = null;
        }
        super.onDestroyView();
    }

    /**
     * Created on first use, since onCreate, onAttach or onGetLayoutInflater may call it first. All
     * callbacks then share this one delegate and its state.
     */
    private BottomSheetFragmentDelegate getBottomSheetDelegate() {
        if (bottomSheetDelegate == null) {
            bottomSheetDelegate = new BottomSheetFragmentDelegate(this);
        }
        return bottomSheetDelegate;
    }

    final class AccountListener implements SectionUpdateListener {
        @Override
        public void onSectionUpdate(Object section, Object key, Object who) {
            // The key is cast to EventType without a check, so any other key type throws
            // ClassCastException. Only FLIPBOARD_ACCOUNT_CREATED causes a rebuild.
            FlipboardManager.EventType updateType = (FlipboardManager.EventType) key;
            if (updateType == FlipboardManager.EventType.FLIPBOARD_ACCOUNT_CREATED) {
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        android.support.v4.app.FragmentActivity activity = getActivity();
                        // Skipped when the fragment has no activity by the time the UI thread runs
                        // this.
                        if (activity != null) {
                            // The new content is built before the old view is removed.
                            // createContentView sets up the pager branch if the account store no
                            // longer reports a guest.
                            View contentView = createContentView(LayoutInflater.from(activity), container);
                            container.removeAllViews();
                            container.addView(contentView);
                        }
                    }
                });
            }
        }
    }
}
