/*
 * Base activity that every screen here extends. It publishes lifecycle events to an RxJava
 * BehaviorSubject for RxLifecycle binders, keeps a static list of live instances from onCreate to
 * onDestroy for forEachActivity, and sums how long the activity has been in the foreground.
 * Content passed to setContentView is wrapped in a BottomSheetLayout that becomes the window's
 * real root. Requests started with a listener are matched back by request code in
 * onActivityResult, which also finishes a pending read-later share after a login.
 * ProgressIndicator ties a progress dialog to the life of an Observable subscription.
 */
package flipboard.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.LifecycleTransformer;
import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.model.FeedItem;
import flipboard.service.AccountStore;
import flipboard.service.FlipboardManager;
import flipboard.util.Callback;
import flipboard.util.SocialHelper;
import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * Base of the app's activities: content wrapped in a bottom sheet, toolbar, result listeners,
 * lifecycle events and the registry of live activities.
 */
public abstract class ArticleHost extends FragmentActivity implements LifecycleProvider<ActivityEvent> {

    public static final String EXTRA_WIDGET_SIZE = "extra_widget_size";
    public static final String EXTRA_WIDGET_TAP_TARGET = "extra_widget_tap_target";
    static final String EXTRA_LAUNCHED_FROM_APP = "extra_launched_from_app";
    /**
     * Request code whose result retries pendingReadLaterItem in onActivityResult.
     */
    static final int REQUEST_READ_LATER_LOGIN = 1;

    /**
     * Added to in onCreate and removed from in onDestroy, so it holds activities that are created
     * but not yet destroyed.
     */
    private static final List<ArticleHost> liveActivities = new ArrayList<>();

    public final FlipboardManager flipboardManager = FlipboardManager.getInstance();
    public AccountStore user;
    public boolean defaultStyleEnabled = true;
    public boolean finishOnCreate;
    public boolean launchedFromApp;
    public boolean launchedFromExternal;
    public boolean active;
    /**
     * Total milliseconds spent between resume and pause, summed over all visits.
     */
    public long activeDuration;
    /**
     * Time of the last onResume, or 0 while not resumed.
     */
    public long resumedAt;
    public BottomSheetLayout bottomSheet;
    public boolean shareInApp = true;
    /**
     * Item to send to read later once the login started with REQUEST_READ_LATER_LOGIN returns OK;
     * cleared on that result whatever its code.
     */
    public FeedItem pendingReadLaterItem;

    /**
     * Replays the latest event to new subscribers, so a late binder still sees the current state.
     */
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();
    /**
     * Keyed by request code; an entry is removed when its result arrives.
     */
    private final SparseArray<ActivityResultListener> resultListeners = new SparseArray<>();
    private View contentView;
    private FLToolbar toolbar;
    private Toaster toaster;

    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    public static <T> void forEachActivity(Class<T> type, Callback<T> callback) {
        // Walks a copy, so a callback that leads to onCreate or onDestroy cannot modify the list
        // being iterated.
        for (ArticleHost activity : new ArrayList<>(liveActivities)) {
            if (type.isInstance(activity)) {
                callback.invoke(type.cast(activity));
            }
        }
    }

    public abstract String getPageName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(ActivityEvent.CREATE);
        liveActivities.add(this);
        user = flipboardManager.getAccountStore();
        Intent intent = getIntent();
        launchedFromApp = intent.getBooleanExtra(EXTRA_LAUNCHED_FROM_APP, false);
        String action = intent.getAction();
        // External only when not started from this app and the action is VIEW or SEND. A SEND from
        // another app gives true; the same intent carrying the in-app extra gives false.
        launchedFromExternal = !launchedFromApp && (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action));
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        resumedAt = System.currentTimeMillis();
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        // Teardown events go out before the super call, mirroring setup, where they follow it.
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        active = false;
        // Adds the foreground span: resumed at 1000 and paused at 4000 adds 3000 ms. The guard and
        // the reset keep a pause without a prior resume from adding anything.
        if (resumedAt > 0) {
            activeDuration += System.currentTimeMillis() - resumedAt;
        }
        resumedAt = 0;
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        // Removing here ends forEachActivity's view of this instance.
        liveActivities.remove(this);
        super.onDestroy();
    }

    /*
     * Lifecycle events for LifecycleTransformers and the other binders.
     */
    @Override
    public final Observable<ActivityEvent> lifecycle() {
        // asObservable hides the subject, so callers cannot push events.
        return lifecycleSubject.asObservable();
    }

    @Override
    public final <T> LifecycleTransformer<T> bindUntilEvent(ActivityEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    @Override
    public final <T> LifecycleTransformer<T> bindToLifecycle() {
        // bindActivity ends the stream at the event matching the current one, such as PAUSE after
        // RESUME or DESTROY after CREATE.
        return RxLifecycleAndroid.bindActivity(lifecycleSubject);
    }

    /*
     * Content: every screen sits inside a bottom sheet layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        // A fresh sheet is made first so the layout is inflated against it and gets matching
        // layout params, without being attached yet.
        bottomSheet = new BottomSheetLayout(this);
        View view = getLayoutInflater().inflate(layoutResID, bottomSheet, false);
        setContentView(view, view.getLayoutParams());
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Reuses the sheet made by the resource variant only when it is empty and the view has no
        // parent. Otherwise a new sheet avoids adding a second child, or adding a view that
        // already has a parent.
        if (bottomSheet == null || view.getParent() != null || bottomSheet.getChildCount() > 0) {
            bottomSheet = new BottomSheetLayout(this);
        }
        // Every sheet gets the same id, so it can be found with findViewById.
        bottomSheet.setId(R.id.bottom_sheet_layout_id);
        // A view without its own background gets a fresh copy of the window background from its
        // constant state, so it does not share one drawable instance with the decor view.
        if (defaultStyleEnabled && view.getBackground() == null) {
            Drawable windowBackground = getWindow().getDecorView().getBackground();
            if (windowBackground != null && windowBackground.getConstantState() != null) {
                view.setBackground(windowBackground.getConstantState().newDrawable());
            }
        }
        // contentView keeps the caller's view, not the sheet.
        contentView = view;
        bottomSheet.addView(view, params);
        super.setContentView(bottomSheet, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getContentView() {
        return contentView;
    }

    public void configureWindow() {
        if (flipboardManager.isTablet()) {
            // Tablets get two thirds of the screen width at full height; a 1200 px wide screen
            // gives 800 px.
            getWindow().setLayout(getResources().getDisplayMetrics().widthPixels * 2 / 3, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /*
     * Toolbar
     */
    public void setToolbar(FLToolbar toolbar) {
        this.toolbar = toolbar;
        // The navigation icon routes to onUpNavigation, which subclasses can override; by default
        // it acts as back.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpNavigation();
            }
        });
    }

    public FLToolbar getToolbar() {
        // Looked up lazily by R.id.toolbar and adopted only if it is an FLToolbar; otherwise null
        // is returned.
        if (toolbar == null) {
            View found = findViewById(R.id.toolbar);
            if (found instanceof FLToolbar) {
                setToolbar((FLToolbar) found);
            }
        }
        return toolbar;
    }

    public void onUpNavigation() {
        onBackPressed();
    }

    /*
     * Navigation
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Only explicit intents for this package get the in-app flag, which the started activity
        // reads in onCreate.
        if (intent.getComponent() != null && getPackageName().equals(intent.getComponent().getPackageName())) {
            intent.putExtra(EXTRA_LAUNCHED_FROM_APP, true);
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    public void startActivityForResult(Intent intent, int requestCode, ActivityResultListener listener) {
        // A second request with the same code replaces the earlier listener.
        resultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode);
    }

    public void launchActivity(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_end, R.anim.stack_push);
    }

    protected void applyExitTransition() {
        overridePendingTransition(R.anim.slide_in_from_start, R.anim.slide_out_to_end);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListener listener = resultListeners.get(requestCode);
        if (listener != null) {
            // Removed before the call, so each listener fires at most once.
            resultListeners.remove(requestCode);
            listener.onActivityResult(resultCode, data);
        }
        // The pending item is cleared on any result for this code, and sent only when the login
        // returned RESULT_OK.
        if (requestCode == REQUEST_READ_LATER_LOGIN && pendingReadLaterItem != null) {
            FeedItem item = pendingReadLaterItem;
            pendingReadLaterItem = null;
            if (resultCode == RESULT_OK) {
                SocialHelper.sendToReadLater(item, this);
            }
        }
    }

    /*
     * Dialogs, toasts, keyboard, progress
     */
    public void dismissSafely(DialogInterface dialog) {
        // Skips null dialogs and Dialogs that are not showing; other DialogInterface types are
        // always dismissed.
        if (dialog == null || (dialog instanceof Dialog && !((Dialog) dialog).isShowing())) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (RuntimeException ignored) {
            // the window is already gone
        }
    }

    public void showAlertDialog(AlertDialogBuilder.AlertDialogBuilderImpl builder) {
        if (!isFinishing()) {
            builder.show();
        }
    }

    public Toaster getToaster() {
        // Created on first use and reused after that.
        if (toaster == null) {
            toaster = new Toaster(this);
        }
        return toaster;
    }

    public void hideSoftKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Nothing to hide without a focused view, since its window token is needed.
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public ProgressIndicator createProgressIndicator() {
        return new ProgressIndicator();
    }

    /**
     * Shows a progress dialog while the observable it is bound to runs.
     */
    public class ProgressIndicator {
        /**
         * Read when show builds the dialog, so set these before subscribing.
         */
        public boolean indeterminate = true;
        public boolean cancelable;
        private ProgressDialog dialog;

        public <T> Observable.Transformer<T, T> bind() {
            return new Observable.Transformer<T, T>() {
                @Override
                public Observable<T> call(Observable<T> source) {
                    // show runs on the UI thread at subscribe. hide runs on terminate and again on
                    // unsubscribe, which is harmless because hide clears dialog after the first
                    // dismissal.
                    return source
                            .doOnSubscribe(new rx.functions.Action0() {
                                @Override
                                public void call() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            show();
                                        }
                                    });
                                }
                            })
                            .doOnTerminate(new rx.functions.Action0() {
                                @Override
                                public void call() {
                                    hide();
                                }
                            })
                            .doOnUnsubscribe(new rx.functions.Action0() {
                                @Override
                                public void call() {
                                    hide();
                                }
                            });
                }
            };
        }

        void show() {
            // At most one dialog per indicator: a second subscribe while one is showing does
            // nothing.
            if (isFinishing() || dialog != null) {
                return;
            }
            dialog = new ProgressDialog(ArticleHost.this);
            dialog.setIndeterminate(indeterminate);
            dialog.setCancelable(cancelable);
            dialog.setMessage(getString(R.string.loading));
            dialog.show();
        }

        void hide() {
            // Posted to the UI thread because terminate and unsubscribe can happen on any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dismissSafely(dialog);
                        dialog = null;
                    }
                }
            });
        }
    }
}
