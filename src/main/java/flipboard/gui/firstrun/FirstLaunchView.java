/*
 * Builds the first-launch pager with one pinned cover page, whose layout depends on whether the
 * categories cover is in use, and logs usage events as the pager moves between the cover and the
 * category selector. The dismissed flag is shared between the UI thread and the timer that drives
 * auto-advance. The first intercepted touch or a detach sets it, and page changes, touch, detach
 * and release all stop the timer. While attached, a config listener fetches config.json and
 * reveals the terms text once it loads, and detach removes that listener. Page types come from the
 * current index alone, so only index 0 counts as the cover.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.app.pager.PagerView;
import flipboard.resources.R;
import flipboard.gui.FLTextView;
import flipboard.gui.FlipSettings;
import flipboard.gui.section.LegalTextStyler;
import flipboard.service.ConfigFetcher;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ClickListener;
import flipboard.util.ClickSpan;

import java.io.IOException;

/**
 * View shown the first time the user launches the app.
 */
public final class FirstLaunchView extends PagerView {

    /**
     * Public so the owner can assign it; setContinueEnabled dereferences it, so it must be set
     * before that call.
     */
    public Button continueButton;
    /**
     * Also assigned from outside; showTerms does nothing while it is null.
     */
    public View termsContainer;
    /**
     * Set once the view has been touched or detached.
     */
    volatile boolean dismissed = false;

    /**
     * This field and configListener are set together in onAttachedToWindow and cleared together in
     * onDetachedFromWindow, where the listener is removed from the fetcher.
     */
    private ConfigFetcher configFetcher;
    private ConfigFetcher.ConfigListener configListener;
    /**
     * Scheduled only in categories-cover mode, but stopped on every exit path regardless.
     */
    private final PageTimerTask autoAdvanceTask;

    /**
     * Page type seen at the last check, compared in onPageChanged so that enter and exit events
     * are logged only on a real change of type.
     */
    private PageType lastPageType;

    public FirstLaunchView(final Context context) {
        super(context, FlipSettings.getDefault());

        overflipEnabled = false;

        View topics;
        // Categories mode only underlines the sign-in label; the topics layout instead builds a
        // tappable sign-in span and styles the terms text.
        if (FlipboardManager.getInstance().useCategoriesCover()) {
            topics = inflate(context, R.layout.first_launch_cover_categories, null);
            FLTextView signIn = (FLTextView) topics.findViewById(R.id.first_launch_cover_sign_in);
            if (signIn != null) {
                signIn.setPaintFlags(signIn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } else {
            topics = inflate(context, R.layout.first_launch_cover_topics, null);
            FLTextView swipeOrSignIn = (FLTextView) topics.findViewById(R.id.first_launch_cover_swipe_or_sign_in);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FirstLaunchCategoryPickerActivity) context).onSignInClicked(view);
                }
            };
            String swipeUpOrSignInText = FlipboardManager.getInstance().appContext.getString(R.string.first_launch_swipe_up_or_sign_in);
            String signInText = FlipboardManager.getInstance().appContext.getString(R.string.first_launch_cover_page_sign_in);
            String fullText = StringUtil.format(swipeUpOrSignInText, signInText);
            SpannableString span = new SpannableString(fullText);
            ClickSpan clickSpan = new ClickSpan(listener);
            // Assumes the sign-in text ends the formatted string. Example: "Swipe up or Sign in"
            // (19 chars) with "Sign in" (7) gives idx 12, so both spans cover 12 to 19.
            int idx = fullText.length() - signInText.length();
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(swipeOrSignIn.getContext(), R.color.text_link_blue)), idx, idx + signInText.length(), 0);
            span.setSpan(clickSpan, idx, idx + signInText.length(), 0);
            // LinkMovementMethod is what lets taps on the ClickSpan reach its listener.
            swipeOrSignIn.setMovementMethod(LinkMovementMethod.getInstance());
            swipeOrSignIn.setText(span, TextView.BufferType.SPANNABLE);
            // The same ClickSpan is also wrapped in a ClickListener for taps on the view itself.
            swipeOrSignIn.setOnClickListener(new ClickListener(clickSpan));

            TextView termsOfService = (TextView) topics.findViewById(R.id.first_run_terms);
            LegalTextStyler.style(termsOfService);
        }

        addPage(topics).pinned = true;

        autoAdvanceTask = new PageTimerTask() {
            private PageTimerTask delegate;

            @Override
            public void run() {
                // Runs off the UI thread, which is why dismissed is volatile; once a touch or
                // detach sets it, later ticks post nothing to the UI thread.
                if (!dismissed) {
                    FlipboardManager.getInstance().runOnUiThread(new PageTimerRunnable(this));
                }
            }

            @Override
            public void stop() {
                // delegate is stopped only when non-null, then the base task's own stop runs.
                if (delegate != null) {
                    delegate.stop();
                }
                super.stop();
            }
        };
        if (FlipboardManager.getInstance().useCategoriesCover()) {
            // Fires after one second, giving the cover that long before the auto-advance work is
            // posted.
            FlipboardManager.getInstance().schedule(autoAdvanceTask, 1000L);
        }

        lastPageType = getCurrentPageType();
    }

    @Override
    public void setCurrentViewIndex(int index) {
        super.setCurrentViewIndex(index);
        // Any move off the cover, or any move after dismissal, cancels auto-advance; a move to
        // index 0 while not dismissed does not stop it.
        if (dismissed || index != 0) {
            autoAdvanceTask.stop();
        }
        // Updated here as well, so a programmatic index change does not later count as a type
        // change in onPageChanged.
        lastPageType = getCurrentPageType();
    }

    @Override
    protected void onPageChanged() {
        super.onPageChanged();

        PageType pageType = getCurrentPageType();
        // Moving between two category-selector indexes keeps the same type, so nothing is logged.
        if (lastPageType != pageType) {
            UsageEvent exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            exitEvent.set(UsageEvent.CommonEventData.type, lastPageType);
            // success is 0 when leaving the category selector and 1 when leaving the cover.
            if (lastPageType == PageType.category_selector) {
                exitEvent.set(UsageEvent.CommonEventData.success, 0);
            } else if (lastPageType == PageType.cover) {
                exitEvent.set(UsageEvent.CommonEventData.success, 1);
            }

            UsageEvent enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
            enterEvent.set(UsageEvent.CommonEventData.type, pageType);
            // Each entry to the cover bumps the stored app_view_count by one and sends the new
            // total, e.g. a stored 2 is written and sent as 3; a missing key counts as 0.
            if (PageType.cover.equals(getCurrentPageType())) {
                int viewCount =
                        FlipboardManager.getInstance().getSharedPreferences().getInt("app_view_count", 0) + 1;

                FlipboardManager.getInstance().getSharedPreferences().edit().putInt("app_view_count", viewCount).apply();
                enterEvent.set(UsageEvent.CommonEventData.view_count, viewCount);
            }

            // Both events get the same method value, taken from whether the account store knows an
            // existing user.
            boolean isNewUser = !FlipboardManager.getInstance().getAccountStore().isExistingUser();
            if (isNewUser) {
                exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
            } else {
                exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
            }

            // Exit is submitted before enter, then the new type becomes the baseline for the next
            // change.
            exitEvent.submit();
            enterEvent.submit();
            lastPageType = pageType;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the first touch sets up the drag. Example: vertical, half-height 500, touch at
        // y=600 gives fromCenter 100, dragStart 250 and dragOffset -150. A touch at y=100
        // gives fromCenter -400, dragStart -400 and dragOffset 0.
        if (!dismissed) {
            dismissed = true;
            autoAdvanceTask.stop();

            float dimension;
            float touchPosition;
            if (isVertical()) {
                dimension = viewHeight /2;
                touchPosition = event.getY();
            } else {
                dimension = viewWidth /2;
                touchPosition = event.getX();
            }
            // Touch position relative to the center, clamped to [-dimension, dimension]
            float fromCenter = MathUtil.clamp(touchPosition - dimension, - dimension, dimension);
            // Keep the drag start at least half way from the center, on the touched side
            dragStart = fromCenter >= 0 ? Math.max(fromCenter, dimension*0.5f) : Math.min(fromCenter, -dimension*0.5f);
            // Difference between the touch position and the drag start
            dragOffset = fromCenter - dragStart;
        }
        // The superclass still handles every touch, the first one included, using the drag values
        // just set.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        autoAdvanceTask.stop();
        dismissed = true;
        if (configListener != null) {
            configFetcher.removeListener(configListener);
            configFetcher = null;
            configListener = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh listener is made on each attach; onLoaded moves to the UI thread because
        // showTerms touches views. Unchanged and failed results leave the terms as they are.
        configListener = new ConfigFetcher.ConfigListener() {
            @Override
            public void onLoaded(String configUrl, byte[] body, boolean isCacheFile) throws IOException {
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTerms();
                    }
                });
            }

            @Override
            public void onUnchanged(String configUrl) {
            }

            @Override
            public void onFailed(String configUrl) {
            }
        };
        configFetcher = FlipboardManager.getInstance().fetchConfig("config.json", configListener);
    }

    @Override
    public void release() {
        super.release();
        // Releasing the pager also stops auto-advance.
        autoAdvanceTask.stop();
    }

    public void setContinueEnabled(boolean value) {
        continueButton.setEnabled(value);
    }

    public void showTerms() {
        if (termsContainer != null) {
            // Looks up the terms text inside the container, makes it visible and applies the legal
            // styling; the view is expected to be an FLTextView.
            FLTextView termsTextView = (FLTextView) termsContainer.findViewById(R.id.first_run_terms);
            termsTextView.setVisibility(View.VISIBLE);
            LegalTextStyler.style(termsTextView);
        }
    }

    public PageType getCurrentPageType() {
        PageType pageType;
        // Index 0 is the cover; every other index, negative ones included, is the category
        // selector.
        switch (currentIndex) {
            case 0:
                pageType = PageType.cover;
                break;
            default:
                pageType = PageType.category_selector;
                break;
        }
        return pageType;
    }

    public enum PageType {
        cover, category_selector
    }
}
