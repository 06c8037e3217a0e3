/*
 * Static helpers that carry out social actions on feed items: liking, sharing through a bottom
 * sheet or the flip sheet, composing posts, email invites, read-later saves, cover promotion,
 * removal from magazines, blocking, muting, flagging and comment votes. Most entry points show an
 * AlertDialogFragment confirmation or login prompt first, and then the positive callback starts an
 * activity with intent extras or sends a FlapClient request. The like path runs toggleLike, then
 * checkFacebookImplicitShare, then performLike: the item's liked flag is set before the request
 * and set back if the request fails. Across calls the helpers share the FlipboardManager
 * singleton, its AccountStore, the once-only Facebook implicit-share preference, and per-target
 * share counters in shared preferences that order the share sheet.
 */
package flipboard.util;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flipboard.bottomsheet.BottomSheetLayout;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ArticleHost;
import flipboard.activities.CommentsActivity;
import flipboard.activities.ComposeActivity;
import flipboard.activities.FeedActivity;
import flipboard.activities.ReadLaterActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.gui.FlipSheet;
import flipboard.gui.FlipboardDialog;
import flipboard.gui.ServiceIconDrawable;
import flipboard.gui.ServiceMessages;
import flipboard.gui.Toaster;
import flipboard.gui.board.BoardUsage;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogCallback;
import flipboard.json.JsonParser;
import flipboard.metrics.MetricFormatter;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Metric;
import flipboard.model.UserState;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.res.R;
import flipboard.service.Account;
import flipboard.service.AccountStore;
import flipboard.service.AdManager;
import flipboard.service.CoverValidator;
import flipboard.service.CrashReportListener;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.HintTracker;
import flipboard.service.Section;
import flipboard.service.UiCallback;
import flipboard.settings.Facebook;
import flipboard.settings.Settings;
import flipboard.sharepackages.SharePackages;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ToolboxUtils;
import flipboard.toolbox.rx.FeedSubscriber;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;

import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public final class SocialHelper {

    /**
     * Logger for this helper; ReportHelper below also writes its flag-success lines through it.
     */
    public static final Log log = Log.getLog("SocialHelper");

    /**
     * Read from FlipboardManager.getInstance() once, when the class is loaded; other methods here
     * call getInstance() directly, and both forms are used side by side.
     */
    public static final FlipboardManager flipboardManager = FlipboardManager.getInstance();

    /**
     * True only when all three tests pass: the service is "flipboard" in any letter case, the
     * comment has an id, and the comment's userid is not the signed-in user's id. A null userid
     * counts as "not the current user", so a comment with service "Flipboard", id "c1" and no
     * userid returns true.
     */
    public static boolean isOtherFlipboardComment(Commentary comment) {
        boolean isFlipboardService = comment.service != null && comment.service.equalsIgnoreCase("flipboard");
        boolean isCurrentUser = comment.userid != null && comment.userid.equals(FlipboardManager.getInstance().getAccountStore().userId);
        return isFlipboardService && comment.id != null && !isCurrentUser;
    }

    /**
     * Flips the like state of the item's primary item. shouldLike is the opposite of the current
     * flag, so a liked item is unliked. Branches: offline, then logged in, then not logged in,
     * then unlike unsupported. Each branch that does not reach performLike leaves the flag at a
     * definite value, because the UI reads it.
     */
    public static void toggleLike(FeedItem item, final ArticleHost activity, Section section, String navFrom) {
        final FeedItem primaryItem = item.getPrimaryItem();
        final boolean shouldLike = !primaryItem.isLiked();

        // The service comes from the primary item's social service name, not from its content
        // service. Its id selects the account and the login screen further down.
        final ConfigService service = flipboardManager.getConfigService(primaryItem.socialServiceName());

        // Offline: !shouldLike is the flag's value from before the toggle, so this puts the flag
        // back as it was. No request is made.
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            primaryItem.setLiked(!shouldLike);
            Toaster.showError(activity, activity.getResources().getString(R.string.network_not_available));
        } else if (shouldLike || primaryItem.canUnlike(service)) {
            // The original item, not primaryItem, is passed on; checkFacebookImplicitShare and
            // performLike resolve the primary item again themselves.
            if (flipboardManager.getAccountStore().getAccount(service.id) != null) {
                // Already logged in, so like or unlike this item.
                checkFacebookImplicitShare(service, item, shouldLike, activity, section, navFrom);
            } else if (shouldLike) {
                // Not logged in yet, and the user is trying to like. Prompt for login.
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setTitle(R.string.login_alert_title);
                dialog.message = ServiceMessages.loginPromptMessage(activity, service);
                dialog.setNegativeButton(R.string.cancel_button);
                dialog.setPositiveButton(R.string.ok_button);
                // On the positive button the "flipboard" service goes to its own login flow and
                // every other service goes to ServiceLoginActivity. The negative button and cancel
                // both set the flag back to unliked, because the like was never sent.
                dialog.callback = new DialogCallback() {
                    @Override
                    public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                        if (service.id.equals("flipboard")) {
                            // No result listener is attached on this path, so the like is not sent
                            // again from here after the login.
                            FeedIntents.openFlipboardLogin(activity, navFrom);
                        } else {
                            Intent intent = new Intent(activity, ServiceLoginActivity.class);
                            intent.putExtra("service", service.id);
                            intent.putExtra("viewSectionAfterSuccess", false);
                            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction");
                            // The listener is only reached when the user tried to like, so a
                            // successful login sends the like with shouldLike fixed to true. Any
                            // other result code leaves the item unliked.
                            activity.startActivityForResult(intent, 201, new ArticleHost.ActivityResultListener() {
                                @Override
                                public final void onActivityResult(int resultCode, Intent data) {
                                    if (resultCode == Activity.RESULT_OK) {
                                        checkFacebookImplicitShare(service, item, true, activity, section, navFrom);
                                    } else {
                                        primaryItem.setLiked(false);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public final void onNegative(android.support.v4.app.DialogFragment fragment) {
                        // Set the state of the UI back to unliked
                        primaryItem.setLiked(false);
                    }

                    @Override
                    public final void onCancel(android.support.v4.app.DialogFragment fragment) {
                        // User closed the dialog without making a choice. Set the
                        // state of the UI back to unliked
                        primaryItem.setLiked(false);
                    }
                };
                dialog.show(activity.getSupportFragmentManager(), "login");
            } else {
                // We're trying to unlike but we're not logged in.
                primaryItem.setLiked(false);
            }
        } else {
            // Reached when the user tries to unlike on a service whose canUnlike returns false.
            // The message names the service through the unsupported-unlike format string.
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(R.string.unlike_error_title);
            dialog.message = StringUtil.format(activity.getString(R.string.unlike_error_unsupported_format), service.getName());
            dialog.setPositiveButton(R.string.ok_button);
            dialog.show(activity.getSupportFragmentManager(), "error_like");

            // The unlike did not happen, so the flag is set back to liked to match the server.
            primaryItem.setLiked(true);
        }
    }

    /**
     * Before a like is sent, asks once whether likes should also be shared to Facebook. The prompt
     * appears only when no "implicit_share_facebook" preference exists yet, the primary item's
     * service is "flipboard", the user is not a guest, a facebook account exists and the section
     * is public. Both answers continue to performLike, and in every other case performLike runs at
     * once.
     */
    static void checkFacebookImplicitShare(ConfigService service, FeedItem item, boolean shouldLike, ArticleHost activity, Section section, String navFrom) {
        AccountStore store = FlipboardManager.getInstance().getAccountStore();
        Account account = store.getAccount("facebook");
        final SharedPreferences prefs = Settings.getPrefsFor(Facebook.class);
        FeedItem primaryItem = item.getPrimaryItem();
        // prefs.contains makes the prompt one-time: once either answer is stored the key exists,
        // so later likes skip the dialog even when every other condition still holds.
        if (!prefs.contains("implicit_share_facebook")
                && primaryItem.getService().equals("flipboard") && !store.isGuest() && account != null
                && (section.isPublic())) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(R.string.facebook_open_graph_alert_title);
            dialog.setMessage(R.string.facebook_open_graph_alert_message);
            dialog.setPositiveButton(R.string.yes_button);
            dialog.setNegativeButton(R.string.no_button);
            dialog.callback = new DialogCallback() {
                @Override
                public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                    saveChoiceAndLike(true);
                }

                @Override
                public final void onNegative(android.support.v4.app.DialogFragment fragment) {
                    saveChoiceAndLike(false);
                }

                // Order matters here. The static flag is set before performLike runs, because
                // performLike reads Facebook.implicit_share_facebook through sharesLikeOnFacebook
                // to decide whether the request carries the implicitShare extra.
                private void saveChoiceAndLike(boolean implicitShareFacebook) {
                    Facebook.implicit_share_facebook = implicitShareFacebook;
                    // apply() writes the preference in the background. The static field already
                    // holds the choice for this session, so the like does not wait for the disk
                    // write.
                    prefs.edit().putBoolean("implicit_share_facebook", Facebook.implicit_share_facebook).apply();
                    performLike(service, item, shouldLike, activity, section, navFrom);
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "implicit_share_facebook");
        } else {
            performLike(service, item, shouldLike, activity, section, navFrom);
        }
    }

    /**
     * Second like path, driven by FlapClient.setItemLiked rather than LikeRequest. Guests get a
     * dialog that offers account login. Other users need the social activity id of itemForLikes;
     * the request targets the opposite of its current liked flag and may first go through the same
     * one-time Facebook question.
     */
    public static void likeOrUnlike(final ArticleHost activity, final Section section, final FeedItem item, final FeedItem itemForLikes, final String navFrom) {
        if (FlipboardManager.getInstance().getAccountStore().isGuest()) {
            String title = activity.getString(R.string.accept_invite_flipboard_account_required_alert_title);
            String message = ServiceMessages.loginPromptMessage(activity, FlipboardManager.getInstance().getConfigService("flipboard"));
            // Dialog built through the Kotlin companion: "continue" opens AccountLoginActivity
            // with the caller's navFrom, and "not now" is given no action here.
            FlipboardDialog.setNegativeButton(
                FlipboardDialog.Companion.create(activity, title, message, true, true)
                    .setPositiveButton(R.string.continue_button, new kotlin.jvm.functions.Function0() {
                        @Override
                        public final Object invoke() {
                            AccountLoginActivity.start(activity, false, navFrom);
                            return null;
                        }
                    }
                    ),
                R.string.not_now_button
            ).show();
        } else {
            // Without a social activity id the request cannot be addressed. A non-fatal crash
            // report is logged with the section's remote id and the item as JSON, and nothing else
            // happens: no toast and no change to the flag.
            final String socialId = itemForLikes.getFlipboardSocialActivityId();
            if (socialId == null) {
                CrashReporter.logCrash(new IllegalStateException("Cannot like/unlike an item without oid"), "section: " + section.meta.getRemoteid() + ", item: " + JsonParser.toJson(itemForLikes));
            } else {
                // Wraps the request so it can run right away or later from the Facebook dialog
                // callback. Because the target state is read inside call(), it reflects the item
                // at the moment the action runs, not when it was built.
                final Action0 action = new Action0() {
                    @Override
                    public final void call() {
                        // The target state is !itemForLikes.isLiked(). The error toast reads
                        // isLiked again when the error arrives, so its wording follows the flag at
                        // that time. ObserverAdapter takes the terminal events after doOnError has
                        // shown the toast.
                        FlipboardManager.getInstance().getFlapClient().setItemLiked(item, itemForLikes, section, socialId, !itemForLikes.isLiked(), navFrom).doOnError(new Action1() {
                            @Override
                            public final void call(Object o) {
                                String message = ServiceMessages.likeResultMessage(activity, FlipboardManager.getInstance().getConfigService("flipboard"), itemForLikes.isLiked());
                                Toaster.showError(activity, message);
                            }
                        }).subscribe(new ObserverAdapter());

                        // The ad like metric is recorded only when itemForLikes reads as liked
                        // right after the request has been subscribed. The ad itself comes from
                        // item, not itemForLikes, and needs both an ad and metric values.
                        if (itemForLikes.isLiked()) {
                            Ad ad = item.getFlintAd();
                            if (ad != null) {
                                AdMetricValues values = ad.getMetricValues();
                                if (values != null) {
                                    AdManager.trackAdMetric(values.like, ad, true);
                                }
                            }
                        }
                    }
                };

                AccountStore store = FlipboardManager.getInstance().getAccountStore();
                Account account = store.getAccount("facebook");
                final SharedPreferences prefs = Settings.getPrefsFor(Facebook.class);
                // The same one-time implicit-share question as in checkFacebookImplicitShare,
                // except that the primary item's service is not checked on this path.
                if (!prefs.contains("implicit_share_facebook") && !store.isGuest() && account != null && section.isPublic()) {
                    AlertDialogFragment dialog = new AlertDialogFragment();
                    dialog.setTitle(R.string.facebook_open_graph_alert_title);
                    dialog.setMessage(R.string.facebook_open_graph_alert_message);
                    dialog.setPositiveButton(R.string.yes_button);
                    dialog.setNegativeButton(R.string.no_button);
                    dialog.callback = new DialogCallback() {
                        @Override
                        public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                            saveChoiceAndLike(true);
                        }

                        @Override
                        public final void onNegative(android.support.v4.app.DialogFragment fragment) {
                            saveChoiceAndLike(false);
                        }

                        // The preference is stored before action.call(), so a request sent from
                        // either button never prompts again.
                        private void saveChoiceAndLike(boolean implicitShareFacebook) {
                            Facebook.implicit_share_facebook = implicitShareFacebook;
                            prefs.edit().putBoolean("implicit_share_facebook", Facebook.implicit_share_facebook).apply();
                            action.call();
                        }
                    };
                    dialog.show(activity.getSupportFragmentManager(), "implicit_share_facebook");
                } else {
                    action.call();
                }
            }
        }
    }

    /**
     * Sends a like or unlike optimistically. The toast and the flag change happen before the
     * network call; likeCallback restores the flag when the request fails or errors, and otherwise
     * records usage, the ad metric and the account store change. The inner callback provides
     * logging and the failure toast.
     */
    static void performLike(final ConfigService service, FeedItem item, final boolean shouldLike, final ArticleHost activity, final Section section, final String navFrom) {
        // Show a toast alert if the service specifies it
        final String pastTenseTitle = service.pastTenseLikeAlertTitle();
        if (shouldLike && pastTenseTitle != null) {
            // The toast is posted through runOnUiThread so the toaster is changed on the main
            // thread. Its offset is one sixth of the content height from the top: with a content
            // view 1200 px tall the toast sits 200 px below the top edge. Gravity is set after
            // show.
            flipboardManager.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Toaster toaster = activity.getToaster();
                    toaster.show(Toast.LENGTH_SHORT, pastTenseTitle);
                    View decor = activity.getContentView();
                    if (decor != null) {
                        toaster.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, decor.getHeight() / 6);
                    }
                }
            });
        }

        // Reporting-only callback. "%slike" with "" or "un" yields "like" or "unlike" in the log,
        // and a failure shows the service-specific like result message.
        UiCallback<Map<String, Object>> callback = new UiCallback<Map<String, Object>>() {
            @Override
            public final void onSuccess(Map<String, Object> result) {
                log.info("successful %slike, obj: %s", shouldLike ? "" : "un", result);
            }

            @Override
            public final void onFailure(String errorMessage) {
                log.warning("failed to %slike item: %s", shouldLike ? "" : "un", errorMessage);
                String message = ServiceMessages.likeResultMessage(activity, service, shouldLike);
                Toaster.showError(activity, message);
            }

            @Override
            protected final ArticleHost getActivity() {
                return activity;
            }
        };

        // likeCallback holds callback, so the success log and the failure toast still run after
        // performLike returns, next to the liked-state rollback in likeCallback.

        final FeedItem feedItem = item.getPrimaryItem();
        // Optimistic update: the UI shows the new state before the server answers.
        feedItem.setLiked(shouldLike);
        UiCallback<Map<String, Object>> likeCallback = new UiCallback<Map<String, Object>>() {
            @Override
            public final void onSuccess(Map<String, Object> result) {
                // The usage event action is like or unlike according to shouldLike and carries
                // navFrom. The ad like metric counts only likes that succeed. onLikeChanged lets
                // the account store react to the change before the inner callback logs the result.
                UsageHelper.createItemEvent(UsageEvent.EventCategory.item, shouldLike ? UsageEvent.EventAction.like : UsageEvent.EventAction.unlike, section, item, item.getService()).set(UsageEvent.CommonEventData.nav_from, navFrom).submit();

                AdMetricValues values = item.getAdMetricValues();
                if (shouldLike && values != null) {
                    AdManager.trackAdMetric(values.like, item.getFlintAd(), true);
                }
                FlipboardManager.getInstance().getAccountStore().onLikeChanged(shouldLike);

                callback.onSuccess(result);
            }

            @Override
            public final void onFailure(String errorMessage) {
                // Restores the value from before the toggle.
                feedItem.setLiked(!shouldLike);
                callback.onFailure(errorMessage);
            }

            @Override
            public final void onError(String errorMessage, String errorType) {
                // Also restores the flag. The error is handed to callback.onError, whose behaviour
                // comes from UiCallback itself, because callback overrides only onSuccess and
                // onFailure.
                feedItem.setLiked(!shouldLike);
                callback.onError(errorMessage, errorType);
            }

            @Override
            protected final ArticleHost getActivity() {
                return activity;
            }
        };

        AccountStore store = FlipboardManager.getInstance().getAccountStore();
        Bundle extras = null;
        // extras stays null unless the like should also be shared to Facebook; in that case a
        // one-entry bundle with "implicitShare" = "facebook" is sent along.
        if (sharesLikeOnFacebook(store, feedItem, section)) {
            extras = new Bundle(1);
            extras.putString("implicitShare", "facebook");
        }
        FlapClient flapClient = FlipboardManager.getInstance().flapClient;
        // The "flapClient.new LikeRequest" syntax creates an inner-class request bound to this
        // FlapClient instance. send receives the desired state, the optional extras and the
        // rollback-aware callback.
        flapClient.new LikeRequest(store, feedItem).send(shouldLike, extras, likeCallback);
    }

    /** Whether a like of this primary item is also shared on Facebook, as the user opted in to. */
    public static boolean sharesLikeOnFacebook(AccountStore store, FeedItem primaryItem, Section section) {
        // All five conditions must hold. For example, a guest, or a like in a non-public section,
        // returns false even when the user opted in.
        return Facebook.implicit_share_facebook && primaryItem.getService().equals("flipboard") && !store.isGuest() && store.getAccount("facebook") != null && section.isPublic();
    }

    /**
     * The soft keyboard is hidden first so the chooser that buildInviteEmail opens is not covered
     * by it.
     */
    public static void sendInviteEmail(ArticleHost activity, String emailAddress, String firstName, String sectionId, String inviteToken) {
        activity.hideSoftKeyboard();
        buildInviteEmail(activity, emailAddress, firstName, sectionId, inviteToken);
    }

    public static void buildInviteEmail(ArticleHost context, String emailAddress, String firstName, String sid, String inviteToken) {
        // The positional format arguments follow the resource strings: the subject gets the email
        // and first name, and the body gets the email, first name, the section id twice and the
        // invite token twice.
        final String subject = StringUtil.format(context.getString(R.string.email_invite_to_contrubute_subject_format), emailAddress, firstName);
        String inviteBody = StringUtil.format(context.getString(R.string.email_invite_to_contrubute_body_format), emailAddress, firstName, sid, sid, inviteToken, inviteToken);
        String nowUrl = "http://app-link.example/now";
        String appLink = StringUtil.format(context.getString(R.string.email_body_footer_format), nowUrl);
        // Three HTML line breaks separate the invite text from the footer. sendEmail turns this
        // markup into styled text with Html.fromHtml.
        final String body = StringUtil.format("%s<BR/><BR/><BR/>%s", inviteBody, appLink);
        sendEmail(context, subject, body);
    }

    /**
     * Opens a chooser for an ACTION_SEND email intent. The "message/rfc822" type limits the
     * chooser to apps that handle email messages. A null subject or body is left out of the intent
     * rather than sent as an empty extra.
     */
    public static void sendEmail(final Context context, final String subject, final String htmlBody) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // FLAG_ACTIVITY_NEW_DOCUMENT opens the chosen app as its own task in recents instead of
        // stacking it on this one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        i.setType("message/rfc822");
        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (htmlBody != null) {
            // The HTML body is converted to a Spanned, so the receiving app gets the line breaks
            // and formatting as styled text.
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
        }

        context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.social_invite_message)));
    }

    /**
     * Shows a share sheet that combines installed apps able to take a plain-text ACTION_SEND with
     * compose entries for logged-in services whose own share app is not installed. Entries are
     * sorted by past use. Picking an entry either opens ComposeActivity for that account or sends
     * a copy of the intent through SharePackages, and it always records the ad share metric and
     * closes the sheet. The method returns early for a missing or inactive activity, and reports a
     * null item as an exception.
     */
    public static void shareItem(final ArticleHost activity, final FeedItem item, final Section section, final String navFrom) {
        if (activity == null || !activity.active) {
            return;
        }

        if (item == null) {
            net.hockeyapp.android.ExceptionHandler.saveException(new IllegalArgumentException("Caught: item is null when trying to share using intent"), Thread.currentThread(), new CrashReportListener());
            return;
        }

        // Section items and ordinary items are logged under different event categories for the
        // tap_share action.
        UsageEvent event = UsageHelper.createItemEvent(item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_share, section, item, null);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.submit();

        // Packages to hide from the share sheet
        List<String> ignoreForComposeShare = new ArrayList<>(Arrays.asList(
                "flipboard.app", "flipboard.internal", "flipboard.app.debug",
                "flipboard.cn", "flipboard.cn.internal", "flipboard.cn.internal.debug",
                "com.android.bluetooth", "com.android.nfc"));

        List<ConfigService> services = flipboardManager.getConfigServices();
        int size = services.size();

        // Capacity equals the number of config services, which is an upper bound: each service
        // adds at most one mixin.
        final ArrayList<com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo> mixins = new ArrayList<>(size);

        // Template intent holding only the type and flag. The sheet queries targets with it, and
        // each pick works on a copy.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // Handles the share target picked from the sheet.
        final com.flipboard.bottomsheet.commons.IntentPickerSheetView sheet = new com.flipboard.bottomsheet.commons.IntentPickerSheetView(activity, shareIntent, R.string.share_button, new com.flipboard.bottomsheet.commons.IntentPickerSheetView.OnIntentPickedListener() {
            @Override
            public final void onIntentPicked(com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo activityInfo) {
                // Every pick, compose entries included, increments the usage counter before the
                // share runs, so usageSorter ranks this target higher next time.
                incrementUsageCount(activityInfo);
                // Compose mixins are recognised by their ComposeActivity class name. Their tag is
                // the Account attached when the mixins were built.
                if (activityInfo.componentName.getClassName().equals(ComposeActivity.class.getName())) {
                    composeWithAccount((Account) activityInfo.tag, activity, item, section, navFrom);
                } else {
                    // An item with no source URL cannot be shared to an outside app. The user sees
                    // the share error, and a non-crash report is saved whose description holds
                    // navFrom and the item's JSON.
                    if (TextUtils.isEmpty(item.getSourceURL())) {
                        Toaster.showError(activity, activity.getString(R.string.share_error_title));
                        net.hockeyapp.android.ExceptionHandler.saveException(new RuntimeException("Url is null when trying to share - Not a crash"), Thread.currentThread(), new CrashReportListener() {
                            @Override
                            public final String getDescription() {
                                return "Opened from " + navFrom + "\n\n" + JsonParser.toJson(item);
                            }
                        });
                    } else {
                        // The copy keeps shareIntent unchanged and adds only the component that
                        // was picked, so SharePackages.share sends to that single app.
                        Intent postIntent = new Intent(shareIntent);
                        postIntent.setComponent(activityInfo.componentName);

                        Observable shareObservable = SharePackages.share(postIntent, activity, section, item, navFrom);
                        // An indeterminate, non-cancelable progress indicator is bound to the
                        // share observable for as long as it runs; an error from the share shows
                        // the share error toast.
                        ArticleHost.ProgressIndicator progress = activity.createProgressIndicator();
                        progress.indeterminate = true;
                        progress.cancelable = false;
                        shareObservable
                                .compose(progress.bind())
                                .subscribe(new ObserverAdapter<Object>() {
                                    @Override
                                    public final void onError(Throwable e) {
                                        Toaster.showError(activity, activity.getString(R.string.share_error_title));
                                    }
                                });
                    }
                }
                // The ad share metric is recorded after any pick, including the branch where the
                // URL was missing.
                Ad flintAd = item.getFlintAd();
                if (flintAd != null) {
                    AdMetricValues values = flintAd.getMetricValues();
                    if (values != null) {
                        AdManager.trackAdMetric(values.share, flintAd, true);
                    }
                }

                activity.bottomSheet.dismissSheet(null);
            }
        });
        // Targets are dropped by exact package-name match against the ignore list, so the app's
        // own variants and the system Bluetooth and NFC senders never appear.
        sheet.setFilter(new com.flipboard.bottomsheet.commons.IntentPickerSheetView.Filter() {
            @Override
            public final boolean include(com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo item) {
                String packageName = item.componentName.getPackageName();
                return !ignoreForComposeShare.contains(packageName);
            }
        });
        // Flags 0 returns every activity that accepts the text/plain ACTION_SEND.
        // hasInstalledShareApp uses this list to tell whether a service's own app is present.
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 0);
        // A service gets a compose entry only when none of its listed share apps is installed, the
        // user has an account for it, and the service allows composing. For example, a logged-in
        // service whose app is installed is skipped, because the app already shows as a normal
        // entry.
        for (ConfigService service : services) {
            if (!hasInstalledShareApp(service, activities)) {
                Account account = flipboardManager.getAccountStore().getAccount(service.id);
                if (account == null || !service.canCompose) {
                    continue;
                }
                // The label and icon come from the config of the account's own service, which is
                // looked up again from account.getService().
                ConfigService acctService = flipboardManager.getConfigService(account.getService());
                com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo mixin = new com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo(new ServiceIconDrawable(acctService.getIcon()), acctService.getName(), activity, ComposeActivity.class);
                mixin.tag = account;
                mixins.add(mixin);
            }
        }

        // Populate the sheet with various share options and sort them by popularity
        sheet.setMixins(mixins);
        // Orders all entries, installed apps and mixins, with usageSorter.
        sheet.setSortMethod(usageSorter);
        // On tablets the sheet wraps its content width; on phones it fills the width.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FlipboardManager.getInstance().isTablet() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sheet.setLayoutParams(lp);
        // The sheet first peeks at half the bottom sheet's height before the user drags it
        // further.
        activity.bottomSheet.setPeekSheetTranslation(activity.bottomSheet.getHeight() / 2);
        activity.bottomSheet.showWithSheetView(sheet);

        // Swap the content background while the picker is shown
        final Drawable background = activity.getContentView().getBackground();
        activity.getContentView().setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.background_light)));

        // The background saved above is restored once the sheet reaches HIDDEN. The listener
        // removes itself, so the restore runs once per shareItem call.
        activity.bottomSheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
            @Override
            public final void onSheetStateChanged(BottomSheetLayout.State state) {
                if (state == BottomSheetLayout.State.HIDDEN) {
                    // Reset background to normal after closing the picker
                    activity.getContentView().setBackground(background);
                    activity.bottomSheet.removeOnSheetStateChangeListener(this);
                }
            }
        });
    }


    /**
     * Returns true as soon as any resolved activity's package is in the service's
     * androidShareAppPackageName list. A null or empty list returns false, so such a service
     * always relies on compose mixins. For example, the list ["a.b"] with an installed activity in
     * package "a.b" gives true.
     */
    private static boolean hasInstalledShareApp(ConfigService service, List<ResolveInfo> compatibleActivities) {
        List<String> validPackageNames = service.androidShareAppPackageName;

        if (validPackageNames == null || validPackageNames.size() == 0) {
            return false;
        }

        for (ResolveInfo info : compatibleActivities) {
            String packageName = info.activityInfo.packageName;
            if (packageName != null && validPackageNames.contains(packageName)) {
                log.info("User has app with package name %s", packageName);
                return true;
            }
        }

        return false;
    }

    /**
     * Orders share entries by use counts stored in shared preferences under usageKey, defaulting
     * to 0. If either entry has been used, the higher count comes first: counts 0 and 2 give a
     * positive result, placing the right-hand entry first. Equal counts above zero compare as
     * equal. When neither has been used, apps come before compose accounts, and then labels are
     * compared with String.compareTo.
     */
    private static final Comparator<com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo> usageSorter = new Comparator<com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo>() {
        @Override
        public final int compare(com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo lhs, com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo rhs) {
            // Counts are read from preferences on every comparison, so a sort performs several
            // preference reads per pair of entries.
            long lhsCount = FlipboardManager.getInstance().getSharedPreferences().getInt(usageKey(lhs), 0);
            long rhsCount = FlipboardManager.getInstance().getSharedPreferences().getInt(usageKey(rhs), 0);

            boolean lhsIsCompose = lhs.componentName.getClassName().equals(ComposeActivity.class.getName());
            boolean rhsIsCompose = rhs.componentName.getClassName().equals(ComposeActivity.class.getName());

            // Compare by number of times used if either has been used
            if (lhsCount > 0 || rhsCount > 0) {
                // Arguments are reversed so that larger counts sort first, in descending order.
                return Long.compare(rhsCount, lhsCount);
            } else if (lhsIsCompose && !rhsIsCompose) {
                // Place compose accounts after apps
                return 1;
            } else if (!lhsIsCompose && rhsIsCompose) {
                return -1;
            } else {
                // Unless one of the items are compose accounts, compare by name.
                return lhs.label.compareTo(rhs.label);
            }
        }
    };

    /**
     * Compose mixins are keyed by the account's user id, so each account has its own counter.
     * Other entries are keyed by activity class name, for example "times_used_" followed by the
     * picked activity's class name.
     */
    static String usageKey(com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo item) {
        return item.tag instanceof Account ? ("times_used_compose_" + ((Account) item.tag).userInfo.getUserid()) : ("times_used_" + item.componentName.getClassName());
    }

    static void incrementUsageCount(com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo item) {
        String key = usageKey(item);
        // Read-modify-write on the counter: 0 becomes 1 on the first pick. apply() saves it in the
        // background.
        FlipboardManager.getInstance().getSharedPreferences().edit().putInt(key, FlipboardManager.getInstance().getSharedPreferences().getInt(key, 0) + 1).apply();
    }

    /**
     * Opens ComposeActivity with five reference values from buildReferenceBundle: id, author,
     * link, service and title. Type, partner id, excerpt and nav_from from that bundle are not
     * passed on this path. When attribution is turned off, the reference id extra is null.
     */
    public static void openCompose(FeedItem item, ArticleHost activity, Section section, String navFrom) {
        Bundle referenceBundle = buildReferenceBundle(item, section, navFrom);

        Intent intent = new Intent(activity, ComposeActivity.class);
        intent.putExtra("flipboard.extra.reference", referenceBundle.getString("flipboard.extra.reference"));
        intent.putExtra("flipboard.extra.reference.author", referenceBundle.getString("flipboard.extra.reference.author"));
        intent.putExtra("flipboard.extra.reference.link", referenceBundle.getString("flipboard.extra.reference.link"));
        intent.putExtra("flipboard.extra.reference.service", referenceBundle.getString("flipboard.extra.reference.service"));
        intent.putExtra("flipboard.extra.reference.title", referenceBundle.getString("flipboard.extra.reference.title"));

        // The section id is added only when a section is given.
        if (section != null) {
            intent.putExtra("extra_section_id", section.meta.getRemoteid());
        }

        activity.startActivity(intent);
    }

    /**
     * Collects what ComposeActivity needs to describe the item being shared. Common fields come
     * first. Title, author and excerpt then depend on whether the item is a section, a status, or
     * something else. Link, service and navFrom come last. The stored preference
     * "enable_flip_no_attrib" set to true removes the reference id.
     */
    private static Bundle buildReferenceBundle(FeedItem item, Section section, String navFrom) {
        Bundle referenceBundle = new Bundle();

        boolean attrib = !FlipboardManager.getInstance().getSharedPreferences().getBoolean("enable_flip_no_attrib", false);
        if (attrib) {
            referenceBundle.putString("flipboard.extra.reference", item.getId());
        }
        referenceBundle.putString("flipboard.extra.reference.type", item.getType());
        referenceBundle.putString("flipboard.extra.reference.item.partner.id", item.getPartnerID());
        if (section != null) {
            referenceBundle.putString("extra_section_id", section.meta.getRemoteid());
        }
        referenceBundle.putString("extra_current_item", item.getId());

        // Section items take their title from the section and their author and excerpt from the
        // section's cover item, when that cover has an author display name.
        if (item.isSection()) {
            if (section.getTitle() != null) {
                referenceBundle.putString("flipboard.extra.reference.title", section.getTitle());
            }
            FeedItem sectionCover = section.coverFeedItem;
            if (sectionCover != null && sectionCover.getAuthorDisplayName() != null) {
                // The author line is the cover author inserted into the toc_magazine_byline
                // format, not the bare name.
                String authorDisplayName = StringUtil.format(FlipboardManager.getInstance().getAppContext().getString(R.string.toc_magazine_byline),
                        sectionCover.getAuthorDisplayName());
                if (authorDisplayName != null) {
                    referenceBundle.putString("flipboard.extra.reference.author", authorDisplayName);
                }
                // The excerpt starts empty. Each "readers" metric overwrites it, so the last one
                // wins, and other metric types keep the previous value. For a single readers
                // metric with value 120, the excerpt is the byline, a blank line, then "120 " and
                // the unit name. With no such metric, an empty excerpt is still stored.
                String excerpt = "";
                if (sectionCover.getCommentary().profileMetrics != null) {
                    for (Metric metric : sectionCover.getCommentary().profileMetrics) {
                        excerpt = "readers".equals(metric.getType()) ? authorDisplayName + "\r\n\r\n" + metric.getValue() + " " + MetricFormatter.getUnitName(metric) : excerpt;
                    }
                }
                referenceBundle.putString("flipboard.extra.reference.excerpt", excerpt);
            }
        } else if (item.isStatus()) {
            // For a status, getText is only used as a presence check; the stored title is the
            // primary item's plain text, and the author is its username.
            FeedItem primaryItem = item.getPrimaryItem();
            if (primaryItem.getText() != null) {
                referenceBundle.putString("flipboard.extra.reference.title", primaryItem.getPlainText());
            }
            if (primaryItem.getAuthorUsername() != null) {
                referenceBundle.putString("flipboard.extra.reference.author", primaryItem.getAuthorUsername());
            }
        } else {
            // Other items use their own title and stripped excerpt, each stored only when it is
            // non-null.
            if (item.getTitle() != null) {
                referenceBundle.putString("flipboard.extra.reference.title", item.getTitle());
            }
            if (item.getStrippedExcerptText() != null) {
                referenceBundle.putString("flipboard.extra.reference.excerpt", item.getStrippedExcerptText());
            }
        }

        // The link is stored even when it is null. The service is stored only when it is set, and
        // navFrom always.
        referenceBundle.putString("flipboard.extra.reference.link", item.getSourceURL());
        if (item.getService() != null) {
            referenceBundle.putString("flipboard.extra.reference.service", item.getService());
        }
        referenceBundle.putString("extra_nav_from", navFrom);
        return referenceBundle;
    }

    /**
     * Opens the comments screen for the item in its section.
     */
    public static void openComments(FeedItem item, Section section, Activity activity, String navFrom) {
        Intent intent = CommentsActivity.createIntent(activity, section, item, navFrom);
        activity.startActivity(intent);
        // Called right after startActivity with 0 and 0, so the comments screen appears with no
        // transition animation.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * A detail section link on the primary item takes priority and is opened by link. Otherwise a
     * Section is built from the item and its primary item, and that section is opened.
     */
    public static void openDetailSection(FeedItem item, ArticleHost activity, String navFrom) {
        FeedItem primaryItem = item.getPrimaryItem();
        if (primaryItem.getDetailSectionLink() != null) {
            FeedIntents.openSectionLink(activity, primaryItem.getDetailSectionLink(), navFrom);
        } else {
            // Set the referred by items if we are coming from a status
            if (primaryItem.isStatus()) {
                // Child items of a status that have no referring items are marked as referred by
                // the status. Children that already have referring items keep them.
                for (FeedItem childItem : item.getItems()) {
                    if (childItem.getReferredByItems() == null) {
                        childItem.setReferredByItems(Collections.singletonList(primaryItem));
                    }
                }
            }

            FeedIntents.openSection(activity, new Section(item, primaryItem), navFrom);
        }
    }

    /**
     * When sharing from inside the app, brings up the flip sheet and animates the given view;
     * otherwise opens the share activity.
     * If the user is not logged in then we prompt them with a login wall.
     */
    public static void shareItemIfLoggedIn(final ArticleHost activity, final View view, final Section section, final FeedItem item, final String navFrom) {
        // Guests get a login wall explaining that an account is needed, and nothing is shared.
        if (FlipboardManager.getInstance().getAccountStore().isGuest()) {
            FlipboardDialog.setNegativeButton(
                FlipboardDialog.Companion.createFromResources(activity, R.string.accept_invite_flipboard_account_required_alert_title,
                    R.string.fl_account_intro_detail_text, true, true)
                    .setPositiveButton(R.string.continue_button, new kotlin.jvm.functions.Function0() {
                        @Override
                        public final Object invoke() {
                            AccountLoginActivity.start(activity, false, navFrom);
                            return null;
                        }
                    }),
                R.string.not_now_button
            ).show();
        } else {
            // shareInApp selects the in-app flip sheet. Otherwise ShareActivity is started with
            // the source URL.
            if (activity.shareInApp) {
                // The flip hint is marked as seen as soon as in-app sharing starts, even when the
                // item then turns out to have no URL.
                HintTracker.getInstance().markHintSeen("hint_item_flips");

                // Only items with a source URL can be flipped; the others get the generic flip
                // error toast.
                if (item.getSourceURL() != null) {
                    UsageHelper.createFlipEvent(navFrom).submit();
                    final Drawable original;
                    // A finished flip closes the bottom sheet. Dismissing the FlipSheet's own
                    // dialog expands the bottom sheet again instead of closing it.
                    final FlipSheet shareSheet = new FlipSheet(activity, section, item, navFrom, new FlipSheet.FlipListener() {
                        @Override
                        public final void onFlipped() {
                            activity.bottomSheet.dismissSheet(null);
                        }
                    });
                    shareSheet.dismissListener = new FlipSheet.DismissListener() {
                        @Override
                        public final void onDismiss() {
                            activity.bottomSheet.expandSheet();
                        }
                    };

                    // The view's background is replaced while the sheet is open. The original, even
                    // none, is put back when the sheet is hidden.
                    if (view != null) {
                        original = view.getBackground();
                        view.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.background_light)));
                    } else {
                        original = null;
                    }

                    // The keyboard is hidden in every state other than EXPANDED. On HIDDEN the
                    // listener removes itself and restores the view's saved background.
                    activity.bottomSheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                        @Override
                        public final void onSheetStateChanged(BottomSheetLayout.State state) {
                            if (state != BottomSheetLayout.State.EXPANDED) {
                                ToolboxUtils.hideSoftKeyboard(activity);
                            }

                            if (state == BottomSheetLayout.State.HIDDEN) {
                                activity.bottomSheet.removeOnSheetStateChangeListener(this);
                                if (view != null) {
                                    view.setBackground(original);
                                }
                            }
                        }
                    });

                    if (view != null) {
                        Resources res = activity.getResources();
                        // The target area for the view is the upper two thirds of the content view
                        // with a margin on every side: its height is two thirds of the content
                        // height minus two margins, and its width is the full content width minus
                        // two margins.
                        final float margin = res.getDimension(R.dimen.container_margin);

                        // Compute scale based on available space on screen.
                        final float availableHeight = activity.getContentView().getHeight() * 2 / 3 - (2 * margin);
                        final float availableWidth = activity.getContentView().getWidth() - (2 * margin);
                        final float scale;
                        // The side that needs the most shrinking sets the scale, and a view
                        // smaller than the area is never enlarged. With a 1000x1500 content view
                        // and a 20 px margin the area is 960x960; a 1200x600 view gives 1.25
                        // against 0.625, so the width decides and the scale is 960/1200 = 0.8.
                        if (view.getWidth() / availableWidth > view.getHeight() / availableHeight) {
                            scale = view.getWidth() < availableWidth ? 1 : availableWidth / view.getWidth();
                        } else {
                            scale = view.getHeight() < availableHeight ? 1 : availableHeight / view.getHeight();
                        }

                        // Compute the distance we need to push the view for it to be centered in the available area.
                        final int[] viewPos = ToolboxUtils.getLocationInAncestor(view, activity.getContentView(), null);
                        // Translation moves the view's centre to the centre of the area.
                        // Continuing the example, a view at (0, 900) has its centre at (600,
                        // 1200), the area centre is (500, 500), and the translation is (-100,
                        // -700). Scaling uses the view's default pivot, which is its centre.
                        final float viewCenterX = viewPos[0] + view.getWidth() / 2f;
                        final float viewCenterY = viewPos[1] + view.getHeight() / 2f;
                        final float windowCenterX = availableWidth / 2f + margin;
                        final float windowCenterY = availableHeight / 2f + margin;
                        final float translateX = windowCenterX - viewCenterX;
                        final float translateY = windowCenterY - viewCenterY;

                        // Compute the color we need to fade the background in to.
                        final int targetColor;
                        // The background fades to the item image's first dominant colour mixed
                        // with translucent black. Items without an image, or whose image has no
                        // dominant colours, fade to plain black.
                        if (item.hasImage()) {
                            int[] colors = item.getAvailableImage().getDominantColors();
                            if (colors.length > 0) {
                                targetColor = ToolboxUtils.blendColors(ContextCompat.getColor(activity, R.color.translucent_black_30), colors[0]);
                            } else {
                                targetColor = ContextCompat.getColor(activity, R.color.black);
                            }
                        } else {
                            targetColor = ContextCompat.getColor(activity, R.color.black);
                        }

                        // Fade out all other views so that we can slide in a share sheet from the bottom of the screen.
                        List<View> tempSiblings;
                        // When the view is the content view itself there are no siblings to fade.
                        // Otherwise clipping is turned off on every ancestor up to the content
                        // view, so the moved and scaled view can draw outside its parents.
                        if (activity.getContentView() != view) {
                            tempSiblings = ToolboxUtils.getSiblingsUpTo(view, activity.getContentView());
                            ToolboxUtils.setClipChildrenUpTo(view, activity.getContentView(), false);
                        } else {
                            tempSiblings = new ArrayList<>();
                        }
                        final List<View> siblings = tempSiblings;
                        final ArgbEvaluator evaluator = new ArgbEvaluator();
                        // Hardware layers make the per-frame alpha changes cheap. They are set
                        // back to LAYER_TYPE_NONE when the sheet is dismissed.
                        for (View sibling : siblings) {
                            sibling.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        }

                        // Move the share sheet from the bottom of the screen.
                        activity.bottomSheet.setPeekSheetTranslation(0);
                        // Undoes the animation set-up: clipping is restored, sibling layers and
                        // alpha are reset, and the sheet layout's background is cleared. The
                        // listener removes itself so it runs once.
                        activity.bottomSheet.addOnSheetDismissedListener(new com.flipboard.bottomsheet.OnSheetDismissedListener() {
                            @Override
                            public final void onDismissed(BottomSheetLayout layout) {
                                if (activity.getContentView() != view) {
                                    ToolboxUtils.setClipChildrenUpTo(view, activity.getContentView(), true);
                                }
                                for (View sibling : siblings) {
                                    sibling.setLayerType(View.LAYER_TYPE_NONE, null);
                                    sibling.setAlpha(1.0F);
                                }
                                layout.setBackgroundColor(Color.TRANSPARENT);
                                layout.removeOnSheetDismissedListener(this);
                            }
                        });

                        final View parent = (View) view.getParent();
                        // The parent's current colour is the animation's starting colour. A null
                        // background counts as transparent; a background that is present must be a
                        // ColorDrawable for this cast to succeed.
                        final int originalColor = parent.getBackground() == null ? Color.TRANSPARENT : ((ColorDrawable) parent.getBackground()).getColor();
                        final ColorDrawable colorDrawable = new ColorDrawable(originalColor);
                        parent.setBackground(colorDrawable);
                        // The parent gets a fresh ColorDrawable above, which the transformer
                        // recolours on each frame as the sheet moves.
                        activity.bottomSheet.showWithSheetView(shareSheet.contentView, new com.flipboard.bottomsheet.ViewTransformer() {
                            @Override
                            public final void transformView(float progress, float maxProgress, BottomSheetLayout sheet, View child) {
                                // progress over maxProgress is capped at 1, so dragging past the
                                // peek position does not push the view further. At a fraction of
                                // 0.5 with a scale of 0.8 and a translateX of -100, the view is at
                                // -50 with scale 0.9 and the siblings have alpha 0.5.
                                float fraction = Math.min(progress / maxProgress, 1);
                                view.setTranslationX(translateX * fraction);
                                view.setTranslationY(translateY * fraction);
                                view.setScaleX(1 - (1 - scale) * fraction);
                                view.setScaleY(1 - (1 - scale) * fraction);

                                for (View sibling : siblings) {
                                    sibling.setAlpha(1 - fraction);
                                }

                                // ArgbEvaluator mixes each colour channel linearly, from the
                                // parent's colour at fraction 0 to the target colour at fraction
                                // 1.
                                colorDrawable.setColor((int) evaluator.evaluate(fraction, originalColor, targetColor));
                            }

                            @Override
                            public final float getDimAlpha(float totalScroll, float dY, float minSheetTranslation, BottomSheetLayout sheet) {
                                // Dimming grows with the scroll past the minimum translation, up
                                // to 0.7 when the sheet is fully open. With a sheet height of
                                // 1000, a minimum of 200 and a scroll of 600: 400/800 × 0.7 =
                                // 0.35.
                                return Math.max(totalScroll - minSheetTranslation, 0) / (sheet.getHeight() - minSheetTranslation) * 0.7f;
                            }
                        });
                    } else {
                        // No view to animate.
                        // Move the share sheet from the bottom of the screen.
                        activity.bottomSheet.setPeekSheetTranslation(0);
                        // With no view to move, the sheet is shown without any transformer,
                        // background swap or sibling fade.
                        activity.bottomSheet.showWithSheetView(shareSheet.contentView);
                    }
                } else {
                    activity.getToaster().showError(activity.getString(R.string.flip_error_generic));
                }
            } else {
                Intent intent = new Intent(activity, ShareActivity.class);
                intent.putExtra(Intent.EXTRA_TEXT, item.getPrimaryItem().getSourceURL());
                // The navigating-from extra is always "detail" on this path, whatever navFrom the
                // caller passed.
                intent.putExtra("flipboard.extra.navigating.from", "detail");

                activity.startActivity(intent);
            }
        }
    }

    /**
     * Opens the item's link only when it has a source URL. The first entry of getUrls is preferred
     * over the source URL. When the item's content service has an account with cookies, the
     * cookies are set for that URL and the page opens in the in-app web view; otherwise it goes to
     * an outside ACTION_VIEW handler.
     */
    public static void openSourceUrl(ArticleHost context, FeedItem item) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        if (item != null && item.getSourceURL() != null) {
            String longUrl;
            if (item.getUrls() != null && !item.getUrls().isEmpty()) {
                longUrl = item.getUrls().get(0);
            } else {
                longUrl = item.getSourceURL();
            }
            if (item.getContentService() != null) {
                Account account = flipboardManager.getAccountStore().getAccount(item.getContentService());
                if (account != null && account.userInfo.getCookies() != null) {
                    for (Map.Entry<String, String> cookie : account.userInfo.getCookies().entrySet()) {
                        // Each cookie is set as "name=value" for the URL that is about to open, so
                        // the web view sends the account's session.
                        CookieManager.getInstance().setCookie(longUrl, cookie.getKey() + "=" + cookie.getValue());
                    }
                    StringUtils.openInWebView(context, longUrl, item.getSectionID());
                    // Returning here skips the outside-browser intent below.
                    return;
                }
            }
            Uri sourceURL = Uri.parse(longUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, sourceURL);
            // The application id extra tells browsers that support it which app opened the page.
            intent.putExtra("com.android.browser.application_id", "flipboard");
            context.startActivity(intent);
        }
    }

    /**
     * Clears any pending read-later item first. With a read-later service set up, the item is sent
     * at once. Otherwise a login prompt appears, and its positive button stores the item in
     * pendingReadLaterItem before starting ReadLaterActivity with request code 1; this method does
     * not send the item after that login.
     */
    public static void saveToReadLater(final ArticleHost activity, FeedItem item) {
        activity.pendingReadLaterItem = null;
        if (flipboardManager.getAccountStore().getReadLaterServiceId() != null) {
            sendToReadLater(item, activity);
        } else {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(R.string.login_alert_title);
            dialog.setMessage(R.string.login_alert_read_later_msg_format);
            dialog.setNegativeButton(R.string.cancel_button);
            dialog.setPositiveButton(R.string.login_button);
            dialog.callback = new DialogCallback() {
                @Override
                public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                    activity.pendingReadLaterItem = item;
                    Intent intent = new Intent(activity, ReadLaterActivity.class).putExtra("finishOnSuccessfulLogin", true);
                    activity.startActivityForResult(intent, 1);
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "read_later");
        }
    }

    /**
     * Promotes the item to the section cover. The server request goes through MagazineHelper, and
     * its callback only logs and records the edit, with 1 for success and 0 for failure. The local
     * cover is updated at once without waiting for the server, then the section is saved and its
     * listeners and a FeedActivity host are told about the change.
     */
    public static void promoteToCover(final ArticleHost activity, final FeedItem item, final Section section, final UsageEvent.MethodEventData usageData, final String navFrom) {
        MagazineHelper.promoteToCover(section, item, new FlapClient.ResultCallback() {
            @Override
            public final void onSuccess(Object arg) {
                MagazineHelper.log.debug("item has been successfully promoted to cover - %s", arg);
                BoardUsage.submitEdit(section, UsageEvent.EventDataType.change_cover, usageData, navFrom, 1);
            }

            @Override
            public final void onFailure(String failureMessage) {
                MagazineHelper.log.debug("promoting to cover has failed %s", failureMessage);
                BoardUsage.submitEdit(section, UsageEvent.EventDataType.change_cover, usageData, navFrom, 0);
            }
        });
        // The existing cover object is changed in place: it gets the promoted item and its cover
        // image, and it is given the "sectionCover" type if it does not have it.
        FeedItem cover = section.coverFeedItem;
        if (cover != null) {
            cover.setMainItem(item);
            cover.setCoverImage(item.getCoverImage());
            if (!cover.isSectionCover()) {
                cover.setType("sectionCover");
            }
            // When the promoted item has no cover image, the cover falls back to whatever image it
            // has available.
            if (cover.getCoverImage() == null) {
                cover.setCoverImage(cover.getAvailableImage());
            }
            if (CoverValidator.isValid(cover)) {
                section.coverFeedItem = cover;
            }
        }
        // Marks the cover changed, refreshes and saves the TOC entry, then notifies NEW_TOC_ITEM
        // followed by END_UPDATE with true, even when no cover item exists.
        section.markCoverChanged();
        section.updateTocItem();
        section.save();
        section.notifyListeners(Section.UpdateState.NEW_TOC_ITEM, null);
        section.notifyListeners(Section.UpdateState.END_UPDATE, true);
        // Only a FeedActivity host is told about the new cover, on the UI thread.
        if (activity instanceof FeedActivity) {
            flipboardManager.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ((FeedActivity) activity).onCoverItemChanged(item);
                }
            });
        }
    }

    /**
     * Removes the item from the magazine on the server. Success marks the section's items as
     * changed, posts a hidden-item event with the "removed" text on the UI thread, and then syncs
     * user state. Failure shows a delete-failed toast on the UI thread.
     */
    public static void removeFromMagazine(final ArticleHost activity, final FeedItem item, final Section section) {
        MagazineHelper.removeItem(section, item, new FlapClient.ResultCallback() {
            @Override
            public final void onSuccess(Object arg) {
                MagazineHelper.log.debug("item succesfully removed from magazine: %s", arg);
                section.itemsChanged = true;
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        AccountStore accountStore = FlipboardManager.getInstance().getAccountStore();
                        accountStore.hiddenItemEvents.post(new AccountStore.HiddenItemEvent(item, R.string.hidden_item_text_removed));
                    }
                });

                FlipboardManager.getInstance().getAccountStore().syncUserState(false);
            }

            @Override
            public final void onFailure(String failureMessage) {
                MagazineHelper.log.debug("failure removing item from magazine: %s", failureMessage);
                flipboardManager.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        activity.getToaster().show(Toast.LENGTH_SHORT,
                                activity.getResources().getString(R.string.flip_error_delete_failed));
                    }
                });
            }
        });
    }

    /**
     * Set up the data then launch the compose activity.
     */
    public static void composeWithAccount(Account account, ArticleHost activity, FeedItem item, Section section, String navFrom) {
        // Starts ComposeActivity for the chosen account with request code 2. Unlike openCompose,
        // the whole reference bundle is copied into the intent, so type, partner id, excerpt and
        // navFrom are included as well.
        Bundle referenceBundle = buildReferenceBundle(item, section, navFrom);
        // Open the compose activity with the selected account
        Intent intent = new Intent(activity, ComposeActivity.class);
        if (account != null) {
            intent.putExtra("flipboard.extra.selectedAccount", account.getService());
        }
        intent.putExtras(referenceBundle);
        // The post service id is read from the account for every call, alongside the
        // selectedAccount extra written above.
        intent.putExtra("flipboard.extra.post.service.id", account.getService());
        if (section != null) {
            intent.putExtra("extra_section_id", section.meta.getRemoteid());
        }
        activity.startActivityForResult(intent, 2);
    }

    /**
     * Reposts the item on the primary item's own service. The network check comes first, then the
     * activity check. A user with no account for that service is asked to log in (request code
     * 201), and the share options appear after a successful login.
     */
    public static void postToCurrentService(final ArticleHost activity, final Section section, FeedItem item, final String navFrom) {
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            Toaster.showError(activity, activity.getResources().getString(R.string.network_not_available));
            return;
        }

        if (activity == null || !activity.active) {
            return;
        }

        final FeedItem primaryItem = item.getPrimaryItem();
        final ConfigService service = flipboardManager.getConfigService(primaryItem.getService());
        // The account lookup uses the service id from the primary item's config, so login and
        // sharing both use the same service.
        if (flipboardManager.getAccountStore().getAccount(service.id) == null) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(R.string.login_alert_title);
            dialog.message = StringUtil.format(activity.getString(R.string.login_alert_share_item_msg_format), service.getName());
            dialog.setNegativeButton(R.string.cancel_button);
            dialog.setPositiveButton(R.string.ok_button);
            dialog.callback = new DialogCallback() {
                @Override
                public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                    Intent intent = new Intent(activity, ServiceLoginActivity.class);
                    intent.putExtra("service", service.id);
                    intent.putExtra("viewSectionAfterSuccess", false);
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction");
                    activity.startActivityForResult(intent, 201, new ArticleHost.ActivityResultListener() {
                        @Override
                        public final void onActivityResult(int resultCode, Intent data) {
                            // Any result other than RESULT_OK ends the flow silently.
                            if (resultCode == Activity.RESULT_OK) {
                                showShareOptions(activity, section, primaryItem, navFrom);
                            }
                        }
                    });
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "login");
        } else {
            showShareOptions(activity, section, primaryItem, navFrom);
        }
    }

    /**
     * Lists up to two actions: a direct repost through ShareRequest, when the service has a
     * primary share title, and a compose-with-comment option, when it has a secondary one. A
     * single action runs right away with a null dialog; two actions appear in a list dialog; none
     * does nothing.
     */
    public static void showShareOptions(final ArticleHost activity, final Section section, final FeedItem item, final String navFrom) {
        final ConfigService service = flipboardManager.getConfigService(item.getService());

        List<String> options = new ArrayList<>();
        final List<DialogInterface.OnClickListener> listeners = new ArrayList<>();

        // Result handler for a direct repost. On success it logs, records a share usage event, and
        // on the UI thread shows the past-tense toast and marks the item shared. The item is
        // marked shared only when the service defines that toast title.
        final FlapClient.ResultCallback callback = new FlapClient.ResultCallback() {
            @Override
            public final void onSuccess(Object result) {
                // %6s pads short ids with spaces to at least six characters in the log.
                log.info("successfully shared %6s", item.getId());

                UsageEvent event = UsageHelper.createItemEvent(
                        item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item,
                        UsageEvent.EventAction.share,
                        section,
                        item,
                        null);
                event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                event.submit();
                final String pastTenseTitle = service.pastTenseShareAlertTitle();
                if (pastTenseTitle != null) {
                    flipboardManager.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            activity.getToaster().showMessage(pastTenseTitle);
                            item.setShared();
                        }
                    });
                }
            }

            @Override
            public final void onFailure(String errorMessage) {
                log.warning("failed to share %s: %s", item.getId(), errorMessage);

                String errorToastString;
                // The action type selects the error message in two steps: it is mapped to an
                // index, and the index to a string. For example "reblog" becomes 1 and then
                // reblog_error_title. Unknown types become -1 and use the generic share error.
                if (service.shareActionType != null) {
                    String shareActionType = service.shareActionType;
                    int actionIndex = 0;
                    switch (shareActionType) {
                        case "retweet":
                            actionIndex = 0;
                            break;
                        case "reblog":
                            actionIndex = 1;
                            break;

                        case "repost":
                            actionIndex = 2;
                            break;
                        default:
                            actionIndex = -1;
                            break;
                    }
                    switch (actionIndex) {
                        case 0:
                            errorToastString = activity.getString(R.string.retweet_error_title);
                            break;
                        case 1:
                            errorToastString = activity.getString(R.string.reblog_error_title);
                            break;
                        case 2:
                            errorToastString = activity.getString(R.string.repost_error_title);
                            break;
                        default:
                            // Default to share if the string is not known.
                            errorToastString = activity.getString(R.string.share_error_title);
                            break;
                    }
                } else {
                    // Default to share if the service does not have a defined action type.
                    errorToastString = activity.getString(R.string.share_error_title);
                }
                Toaster.showError(activity, errorToastString);
            }
        };

        final String repostTitle = service.primaryShareButtonTitle();
        if (repostTitle != null) {
            options.add(repostTitle);
            listeners.add(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    FlapClient flapClient = flipboardManager.flapClient;
                    AccountStore store = FlipboardManager.getInstance().getAccountStore();
                    flapClient.new ShareRequest(store, item).send(callback);
                }
            });
        }

        // If we can add the additional comment, show that option
        final String shareTitle = service.secondaryShareButtonTitle();
        if (shareTitle != null) {
            options.add(shareTitle);
            listeners.add(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    openCompose(item, activity, section, navFrom);
                }
            });
        }

        // Options and listeners are always added together, so their sizes match. A single entry
        // skips the dialog and is run with a null dialog and index 0.
        if (listeners.size() == 1) {
            listeners.get(0).onClick(null, 0);
        } else if (options.size() > 1) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.items = options.toArray(new CharSequence[options.size()]);
            dialog.callback = new DialogCallback() {
                @Override
                public final void onItemSelected(android.support.v4.app.DialogFragment fragment, int which) {
                    // The selected index matches the listener list, because both lists were filled
                    // in the same order.
                    listeners.get(which).onClick(fragment.getDialog(), which);
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "choose");
        }
    }

    /**
     * Used to callback from showLoginPrompt when the result of the login is known.
     */
    public interface LoginCallback {
        /**
         * Called only after the login screen returns RESULT_OK. success is whether an account for
         * the service now exists.
         */
        void onResult(boolean success, ConfigService newlyAuthenticatedService);
    }

    /**
     * Show the login prompt for the given service. After a successful login, success will indicate
     * whether an account for the service now exists.
     */
    public static void showLoginPrompt(final ArticleHost activity, final ConfigService service, final LoginCallback callback) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(R.string.login_alert_title);
        dialog.message = StringUtil.format(activity.getString(R.string.login_alert_generic_action_msg), service.getName());
        dialog.setNegativeButton(R.string.cancel_button);
        dialog.setPositiveButton(R.string.ok_button);
        dialog.callback = new DialogCallback() {
            @Override
            public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                Intent intent = new Intent(activity, ServiceLoginActivity.class);
                intent.putExtra("service", service.id);
                intent.putExtra("viewSectionAfterSuccess", false);
                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction");
                // Request code 0. The callback is not called for a cancelled or failed login, so
                // callers receive no result in that case.
                activity.startActivityForResult(intent, 0, new ArticleHost.ActivityResultListener() {
                    @Override
                    public final void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            Account account = flipboardManager.getAccountStore().getAccount(service.id);
                            callback.onResult(account != null, service);
                        }
                    }
                });
            }
        };
        // Uses the show overload that takes the activity itself instead of its fragment manager.
        dialog.show(activity, "login");
    }

    /**
     * Saves the item to the user's read-later service. Nothing happens when no service is set up
     * or the item has no source URL. Success records a read_later usage event and shows a toast
     * naming the service; failure logs a warning and shows an error toast. Both run on the UI
     * thread.
     */
    public static void sendToReadLater(FeedItem item, ArticleHost activity) {
        final String serviceId = FlipboardManager.getInstance().getAccountStore().getReadLaterServiceId();
        if (serviceId != null && item.getSourceURL() != null) {
            final ConfigService service = flipboardManager.getConfigService(serviceId);
            final String serviceName = service.getName();
            FlapClient flapClient = flipboardManager.flapClient;
            AccountStore store = FlipboardManager.getInstance().getAccountStore();
            FlapClient.ResultCallback callback = new FlapClient.ResultCallback() {
                @Override
                public final void onSuccess(Object result) {
                    flipboardManager.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // The event records the item's id, section, URL, partner id and type,
                            // with the read-later service id as the type field.
                            UsageEvent.create(UsageEvent.EventAction.read_later, UsageEvent.EventCategory.general)
                                    .set(UsageEvent.CommonEventData.item_id, item.getId())
                                    .set(UsageEvent.CommonEventData.section_id, item.getSectionID())
                                    .set(UsageEvent.CommonEventData.url, item.getSourceURL())
                                    .set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID())
                                    .set(UsageEvent.CommonEventData.item_type, item.getType())
                                    .set(UsageEvent.CommonEventData.type, service.id).submit();
                            String message = StringUtil.format(activity.getString(R.string.saved_to_read_later_service_format), serviceName);
                            activity.getToaster().show(Toast.LENGTH_SHORT, message);
                        }
                    });
                }

                @Override
                public final void onFailure(String errorMessage) {
                    log.warning("failed to save item to %s [%s]: %s", serviceId, item.getSourceURL(), errorMessage);
                    flipboardManager.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            String message = StringUtil.format(activity.getString(R.string.read_later_error_title_format), serviceName);
                            activity.getToaster().show(Toast.LENGTH_SHORT, message);
                        }
                    });
                }
            };
            // The request is bound to this FlapClient instance and receives the service id at send
            // time.
            flapClient.new ReadLaterRequest(store).send(serviceId, item, callback);
        }
    }

    /**
     * Blocks or unblocks the section's author. The request is chosen from the current blocking
     * state when the observable is built. It runs on the IO scheduler, is bound to the activity
     * lifecycle, and delivers results on the main thread. Unblocking starts immediately, while
     * blocking needs confirmation first. Failures show the compose_upload_failed_title message.
     */
    public static void blockUser(final Section section, final ArticleHost activity) {
        final Observable blockObservable = (section.isBlockingAuthor()
                ? FlipboardManager.getInstance().getFlapClient().getClient().unblock(Collections.singletonList(section.meta.getUserid()), "flipboard")
                : FlipboardManager.getInstance().getFlapClient().getClient().block(Collections.singletonList(section.meta.getUserid()), "flipboard"))
                .subscribeOn(Schedulers.io()).compose(LifecycleTransformers.bindToActivity(activity)).observeOn(AndroidSchedulers.mainThread()).doOnCompleted(new Action0() {
                    @Override
                    public final void call() {
                        // The flag is read again when the request completes. The request was
                        // chosen from this same value, so its negation is the new state, and
                        // END_UPDATE tells listeners to redraw.
                        boolean blocking = !section.isBlockingAuthor();
                        section.meta.setBlockingAuthor(blocking);
                        section.notifyListeners(Section.UpdateState.END_UPDATE, false);
                    }
                }).doOnError(new Action1() {
                    @Override
                    public final void call(Object o) {
                        Toaster.showError(activity, activity.getString(R.string.compose_upload_failed_title));
                    }
                });
        // Unblocking needs no confirmation; subscribing starts the cold observable.
        if (section.isBlockingAuthor()) {
            blockObservable.subscribe(new ObserverAdapter());
        } else {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.title = activity.getString(R.string.block_user_alert_title, section.getAuthorName());
            dialog.message = activity.getResources().getString(R.string.block_user_alert_message);
            dialog.setNegativeButton(R.string.block_user_cancel_button);
            dialog.setPositiveButton(R.string.block_user_confirm_button);
            dialog.callback = new DialogCallback() {
                @Override
                public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                    blockObservable.subscribe(new ObserverAdapter());
                }
            };
            dialog.show(activity, "block");
        }
    }

    /**
     * Asks before muting the item's source domain. Confirming mutes the domain in the account
     * store and then calls onConfirm. The negative button and cancel both call onCancel. Listeners
     * that are null are skipped, and each listener receives a null view.
     */
    public static void confirmMuteDomain(final ArticleHost activity, final FeedItem item, final View.OnClickListener onConfirm, final View.OnClickListener onCancel) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(R.string.show_less_mute_domain);
        dialog.message = StringUtil.format(activity.getResources().getString(R.string.confirm_mute_user_optional_msg_format), item.getSourceDomain());
        dialog.setNegativeButton(R.string.cancel_button);
        dialog.setPositiveButton(R.string.hide_confirm_button);
        dialog.callback = new DialogCallback() {
            @Override
            public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                AccountStore store = FlipboardManager.getInstance().getAccountStore();
                String domain = item.getSourceDomain();
                store.muteSourceDomain(domain);
                if (onConfirm != null) {
                    onConfirm.onClick(null);
                }
            }

            @Override
            public final void onNegative(android.support.v4.app.DialogFragment fragment) {
                if (onCancel != null) {
                    onCancel.onClick(null);
                }
            }

            @Override
            public final void onCancel(android.support.v4.app.DialogFragment fragment) {
                if (onCancel != null) {
                    onCancel.onClick(null);
                }
            }
        };
        dialog.show(activity, "mute_source");
    }

    /**
     * Callback with no arguments that confirmFlagComment calls after a comment is flagged.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * Confirms and then flags a comment. The callback is called unconditionally after flagComment,
     * so it must not be null. The dialog is shown on the fragment manager passed in, not on an
     * activity.
     */
    public static void confirmFlagComment(Commentary comment, Section section, FeedItem feedItem, android.support.v4.app.FragmentManager fragmentManager, ActionCallback callback, View view) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(R.string.are_you_sure);
        dialog.setMessage(R.string.report_author_alert_message);
        dialog.setNegativeButton(R.string.cancel_button);
        dialog.setPositiveButton(R.string.flag_inappropriate);
        dialog.callback = new DialogCallback() {
            @Override
            public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                flagComment(comment, section, feedItem, view);
                callback.onAction();
            }
        };
        dialog.show(fragmentManager, "flag_comment");
    }

    /**
     * Flag a comment as inappropriate and mute its author.
     */
    public static void flagComment(Commentary comment, Section section, FeedItem item, View view) {
        // The report runs on the IO scheduler and is bound to the view's lifecycle through
        // RxLifecycleAndroid.bindView. The author is muted locally right away, whether or not the
        // report succeeds.
        FlipboardManager.getInstance().getFlapClient().flagComment(section, item, comment.id, "reportComment").subscribeOn(Schedulers.io()).compose(RxLifecycleAndroid.bindView(view)).subscribe(new FeedSubscriber());
        // The muted author is built from the comment's fields, with userid as the author id and
        // service as the service name.
        UserState.MutedAuthor mutedUser = new UserState.MutedAuthor();
        mutedUser.authorUsername = comment.authorUsername;
        mutedUser.authorDisplayName = comment.authorDisplayName;
        mutedUser.authorID = comment.userid;
        mutedUser.serviceName = comment.service;
        FlipboardManager.getInstance().getAccountStore().muteAuthors(Arrays.asList(mutedUser));
    }

    /**
     * Upvote or downvote a comment
     */
    public static void voteComment(Commentary comment, Commentary.CommentVote newVote) {
        // The vote goes out as the enum constant's name. It runs on the IO scheduler, and nothing
        // here looks at the response.
        FlipboardManager.getInstance().getFlapClient().getClient().voteComment(comment.id, newVote.name()).subscribeOn(Schedulers.io()).subscribe(new FeedSubscriber());
    }

    /**
     * Confirmation dialogs for reporting an item or a user as inappropriate.
     */
    public static final class ReportHelper {
        /**
         * On confirmation the item may be hidden by its source URL, a FLAGGED_ITEM event is
         * posted, and a flag request is sent: flagMagazine for section covers, flagItem otherwise.
         * onConfirm runs right after the request is subscribed, not after the server answers. The
         * negative button and cancel call onCancel.
         */
        public static void confirmFlagItem(final ArticleHost activity, final Section section, final FeedItem item, final String reason, final boolean removeItem, final View.OnClickListener onConfirm, final View.OnClickListener onCancel) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(R.string.flag_inappropriate_confirm_title);
            dialog.setMessage(R.string.flag_inappropriate_confirm_message);
            dialog.setNegativeButton(R.string.cancel_button);
            dialog.setPositiveButton(R.string.flag_inappropriate);
            dialog.callback = new DialogCallback() {
                @Override
                public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                    if (removeItem) {
                        AccountStore store = FlipboardManager.getInstance().getAccountStore();
                        store.hideItemBySourceUrl(item);
                    }

                    // The event is posted before the request is sent, so listeners react to the
                    // flag immediately.
                    FlipboardManager.getInstance().getAccountStore().itemEvents.post(new AccountStore.ItemEvent(AccountStore.ItemEventType.FLAGGED_ITEM, item));
                    // A section id provided by the item itself wins; the current section's remote
                    // id is only the fallback.
                    String sectionId = item.getSectionIdToReportWhenFlagged();
                    if (sectionId == null) {
                        sectionId = section.meta.getRemoteid();
                    }

                    final String socialId = item.getSocialId();
                    Observable o = (item.isSectionCover() ?
                            FlipboardManager.getInstance().getFlapClient().getClient().flagMagazine(sectionId, reason) :
                            FlipboardManager.getInstance().getFlapClient().getClient().flagItem(socialId, sectionId, item.getSourceURL(), reason));
                    o
                            .subscribeOn(Schedulers.io())
                            .subscribe(new FeedSubscriber<FlipboardBaseResponse>() {
                                @Override
                                public final void onNext(FlipboardBaseResponse response) {
                                    // A response with success false is only logged; it is not
                                    // treated as an error.
                                    if (response.success) {
                                        log.info("successfully flagged item %s ", socialId);
                                    } else {
                                        Log.ErrorLogger.warning("failed to flag %s ", socialId);
                                    }
                                }

                                @Override
                                public final void onError(Throwable e) {
                                    Log.ErrorLogger.warning("failed to flag %s ", socialId);
                                }
                            });
                    if (onConfirm != null) {
                        onConfirm.onClick(null);
                    }
                }

                @Override
                public final void onNegative(android.support.v4.app.DialogFragment fragment) {
                    if (onCancel != null) {
                        onCancel.onClick(null);
                    }
                }

                @Override
                public final void onCancel(android.support.v4.app.DialogFragment fragment) {
                    if (onCancel != null) {
                        onCancel.onClick(null);
                    }
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "flag");
        }

        /**
         * On confirmation the user is reported for the current section and muted locally at once.
         * doOnNext turns a response with success false into an exception, so the subscriber's
         * onError shows the generic social error; otherwise onCompleted shows the "marked
         * inappropriate" banner.
         */
        public static void confirmReportUser(final ArticleHost activity, final String userId, final String authorDisplayName, final Section section) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(R.string.are_you_sure);
            dialog.message = activity.getResources().getString(R.string.report_author_alert_message);
            dialog.setNegativeButton(R.string.cancel_button);
            dialog.setPositiveButton(R.string.flag_inappropriate);
            dialog.callback = new DialogCallback() {
                @Override
                public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                    Observable flagObservable = FlipboardManager.getInstance().getFlapClient().getClient().flagUser(userId, section.meta.getRemoteid())
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1() {
                                @Override
                                public final void call(Object response) {
                                    // Throwing inside doOnNext ends the stream with an error, so
                                    // the user sees the same error for a rejected report as for a
                                    // network failure.
                                    if (!((FlipboardBaseResponse) response).success) {
                                        throw new RuntimeException("Report user failed!");
                                    }
                                }
                            });
                    flagObservable.subscribe(new FeedSubscriber<FlipboardBaseResponse>() {
                        @Override
                        public final void onCompleted() {
                            StringUtils.showHiddenItemBanner(activity.getContentView(), activity, R.string.hidden_item_text_marked_inappropriate, null /* listener */);
                        }

                        @Override
                        public final void onError(Throwable e) {
                            Toaster.showError(activity, activity.getResources().getString(R.string.generic_social_error_message_generic));
                        }

                    });
                    // The display name is stored as the author's username, and the service is
                    // fixed to "flipboard" for the local mute.
                    UserState.MutedAuthor author = new UserState.MutedAuthor();
                    author.authorID = userId;
                    author.authorUsername = authorDisplayName;
                    author.serviceName = "flipboard";
                    FlipboardManager.getInstance().getAccountStore().muteAuthors(Collections.singletonList(author));
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "report_user_confirmation_dialog");
        }

    }
}
