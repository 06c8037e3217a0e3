/*
 * Shows the comment thread for one feed item and lets the user post comments or replies to it.
 * createIntent remembers the item and passes the section id, item id and navigation origin as
 * extras. onCreate reads them back to resolve the section and item, and finishes at once if either
 * is missing. Otherwise it wires up the input field, its send button and the CommentsView, plus a
 * bottom sheet that hosts the view on phones. Posting goes to the network client on an IO thread
 * and reloads the comments on success. resetInput clears the field, and finish stores unsent text
 * in a shared CommentsView cache that onCreate restores when the same item is reopened.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.res.R;
import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.SocialItemPreview;
import flipboard.gui.comments.CommentaryHandler;
import flipboard.gui.comments.ReplyMode;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.MentionLink;
import flipboard.service.Account;
import flipboard.service.AdManager;
import flipboard.service.AlertHelper;
import flipboard.service.FeedItemCache;
import flipboard.service.FeedItemUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteConfig;
import flipboard.service.Section;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ToolboxUtils;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.AccountHelper;
import flipboard.util.FeedIntents;
import flipboard.util.ImageLoader;
import flipboard.util.SocialHelper;
import flipboard.util.VideoUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CommentsActivity extends ArticleHost {
    /**
     * Value of the "from_user" extra; it goes into the input hint and is passed to every comment
     * load.
     */
    String fromUser;
    Section section;
    /**
     * Item found in the section by id and then resolved; onCreate finishes the activity when it
     * stays null.
     */
    FeedItem item;
    boolean showPreview;
    String itemIdString;
    /**
     * Result of item.getPrimaryItem(); it is the post target when no reply item is set, and it
     * decides the service, the reply permission and the usage events.
     */
    FeedItem primaryItem;
    CommentsView commentsView;
    View commentsInputContainer;
    FloatingActionButton commentsInputFab;
    FLMentionEditText commentsInput;
    /**
     * Shared by the input's mention setup and the CommentsView; it holds the reply mode and the
     * item or comment being replied to, which the send button reads.
     */
    CommentaryHandler commentaryHandler;
    /**
     * Service whose account must exist before a post is sent; a successful login prompt replaces
     * it.
     */
    ConfigService configService;
    int actionBarHeight;
    /**
     * Added to the input's right padding, together with the button width, so text stays clear of
     * the send button.
     */
    int containerMargin;

    /**
     * Remembers the item in FeedItemCache before building the intent; the extras carry only ids
     * and the origin string, which onCreate reads back.
     */
    public static Intent createIntent(Context context, Section section, FeedItem feedItem, String navFrom) {
        FeedItemCache.remember(feedItem);
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.meta.getRemoteid());
        intent.putExtra("item_id_string", feedItem.getId());
        intent.putExtra("flipboard_nav_from", navFrom);
        return intent;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Records the start-trace creation time for this activity before any other setup.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.CommentsActivity");
        super.onCreate(savedInstanceState);
        defaultStyleEnabled = false;
        setContentView(R.layout.comments_screen);

        final ViewStub stub = (ViewStub) findViewById(R.id.comments_content_stub);
        // Phones inflate the comments_content layout, where the bottom sheet is found later; other
        // devices inflate commentary_view in place.
        stub.setLayoutResource(flipboard.service.FlipboardManager.getInstance().isPhone() ? R.layout.comments_content : R.layout.commentary_view);
        stub.inflate();

        if (flipboard.service.FlipboardManager.getInstance().isTablet()) {
            // On tablets, touching outside the window does not close the activity.
            setFinishOnTouchOutside(false);
        }

        commentsInputContainer = findViewById(R.id.comments_input_container);
        commentsInput = (FLMentionEditText) findViewById(R.id.comments_input);
        commentsInputFab = (FloatingActionButton) findViewById(R.id.comments_input_fab);
        commentsInputFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // With no account for the current service, the tap prompts for sign-in instead of
                // posting: the "flipboard" service shows an account-required dialog, and any other
                // service shows a login prompt.
                if (flipboardManager.getAccountStore().getAccount(configService.id) == null) {
                    if ("flipboard".equals(configService.id)) {
                        AccountHelper.showAccountRequired(CommentsActivity.this, R.string.accept_invite_flipboard_account_required_alert_title,
                                R.string.create_account_prompt_title, "social_card_view");
                    } else {
                        SocialHelper.showLoginPrompt(CommentsActivity.this, configService, new SocialHelper.LoginCallback() {
                            @Override
                            public final void onResult(boolean success, ConfigService service) {
                                if (success) {
                                    // The service returned by a successful login replaces
                                    // configService, so the next tap passes the account check.
                                    configService = service;
                                }
                            }
                        });
                    }
                } else {
                    // Mentions and text are copied before resetInput below clears the field; the
                    // request and its success callback use these copies.
                    final List<MentionLink> mentions = commentsInput.getMentions();
                    final String strippedText = commentsInput.getStrippedText();
                    // The post targets the item being replied to if one is set, otherwise the
                    // primary item.
                    FeedItem item = commentaryHandler.replyToItem;
                    if (item == null) {
                        item = primaryItem;
                    }
                    // A comment id is sent only in COMMENT reply mode, and a nested comment sends
                    // its parent's id. For example, parentCommentId "p1" with id "c2" yields "p1",
                    // while a comment with no parent yields its own id.
                    Commentary replyToCommentary = commentaryHandler.replyMode == ReplyMode.COMMENT ? commentaryHandler.replyToCommentary : null;
                    String id = null;
                    if (replyToCommentary != null) {
                        id = replyToCommentary.parentCommentId;
                        if (id == null) {
                            id = replyToCommentary.id;
                        }
                    }
                    // The request runs on the IO scheduler and its result is delivered on the main
                    // thread, where the views are updated.
                    flipboard.service.FlipboardManager.getInstance().getFlapClient().getClient().comment(item.getSocialId(), String.valueOf(strippedText), mentions, id).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter() {
                        @Override
                        public final void onNext(Object o) {
                            FlapObjectResult flapObjectResult = (FlapObjectResult) o;
                            // On success, a usage event is logged with the mention count as
                            // tap_count, and the comment ad metric is tracked when the item has ad
                            // metric values. Comments are then reloaded with true as the first
                            // argument, unlike the initial load in onCreate.
                            if (flapObjectResult.success) {
                                UsageHelper.createItemEvent(flipboard.toolbox.usage.UsageEvent.EventCategory.item, flipboard.toolbox.usage.UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService())
                                        .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.tap_count, mentions.size())
                                        .submit();
                                AdMetricValues adMetricValues = CommentsActivity.this.item.getAdMetricValues();
                                if (adMetricValues != null) {
                                    AdManager.trackAdMetric(adMetricValues.comment, CommentsActivity.this.item.getFlintAd(), true);
                                }
                                CommentsActivity.this.commentsView.loadComments(true, CommentsActivity.this.getIntent().getStringExtra("from_user"));
                            } else if (flapObjectResult.result != null && "relogin".equals(((Map) flapObjectResult.result).get("action"))) {
                                final Intent intent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                intent.putExtra("service", configService.id);
                                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                CommentsActivity.this.startActivity(intent);
                            }
                        }

                        @Override
                        public final void onError(Throwable e) {
                            String message;
                            final String title;
                            // Only the message changes with connectivity: a generic text when
                            // connected, an offline text otherwise; the title is the same in both
                            // cases.
                            if (flipboard.service.FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                                message = CommentsActivity.this.getString(R.string.reply_to_error_generic);
                                title = CommentsActivity.this.getString(R.string.social_action_reply_to_error_title);
                            } else {
                                message = CommentsActivity.this.getString(R.string.reply_to_error_offline);
                                title = CommentsActivity.this.getString(R.string.social_action_reply_to_error_title);
                            }
                            AlertHelper.showAlert(CommentsActivity.this, title, message, false);
                        }
                    });
                    // This runs right after subscribing, not in the callback, so the field clears
                    // and the mode returns to ITEM even if the request later fails.
                    CommentsActivity.this.resetInput();
                    commentaryHandler.replyMode = ReplyMode.ITEM;
                }
            }
        });

        this.actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        this.containerMargin = getResources().getDimensionPixelSize(R.dimen.container_margin);
        configureWindow();

        Intent intent = getIntent();
        String sectionId = intent.getStringExtra("sid");
        // An unknown section id gets a new section that is added to the account store, so the item
        // lookup below has a section to search.
        if (sectionId != null) {
            this.section = this.flipboardManager.getAccountStore().getSection(sectionId);
            if (this.section == null) {
                this.section = new Section(sectionId, null, null, "flipboard", null, false);
                flipboard.service.FlipboardManager.getInstance().getAccountStore().addSection(this.section);
            }
        }
        fromUser = intent.getStringExtra("from_user");
        if (!TextUtils.isEmpty(fromUser)) {
            commentsInput.setHint(String.format(getString(R.string.reply_to_user_button_title), fromUser));
        }
        this.itemIdString = intent.getStringExtra("item_id_string");
        if (this.itemIdString != null && this.section != null) {
            this.item = this.section.findItemById(this.itemIdString);
            // The section's item is passed through FeedItemUtil.resolveItem, and the result is
            // what the rest of the screen uses.
            this.item = FeedItemUtil.resolveItem(this.item);
        }

        // Without both section and item there is nothing to show, so the method stops here; later
        // fields such as commentaryHandler and commentsView stay unset.
        if (this.item == null || this.section == null) {
            finish();
            return;
        }
        primaryItem = this.item.getPrimaryItem();
        // Items with social context, or reader items, use the primary item's own service; all
        // other items use the "flipboard" service.
        if (this.item.hasSocialContext() || this.item.isGoogleReaderItem()) {
            this.configService = flipboard.service.FlipboardManager.getInstance().getConfigService(this.primaryItem.getService());
        } else {
            this.configService = flipboard.service.FlipboardManager.getInstance().getConfigService("flipboard");
        }
        if (this.primaryItem.getCanReply()) {
            commentsInputContainer.setVisibility(View.VISIBLE);
            // Posted so it runs after layout, when the button's measured width is known. The right
            // padding grows by that width plus containerMargin.
            commentsInput.post(new Runnable() {
                @Override
                public final void run() {
                    commentsInput.setPadding(commentsInput.getPaddingLeft(), commentsInput.getPaddingTop(),
                            commentsInput.getPaddingRight() + commentsInputFab.getMeasuredWidth() + containerMargin, commentsInput.getPaddingBottom());
                }
            });
            // Called only after configService and primaryItem are set, because resetInput reads
            // both.
            resetInput();
        } else {
            commentsInputContainer.setVisibility(View.GONE);
            commentsInputFab.setVisibility(View.GONE);
        }

        // allow mentions
        commentaryHandler = new CommentaryHandler(this.commentsInput);
        commentsInput.setupMentions(this, primaryItem.getService(), commentaryHandler);

        showPreview = intent.getBooleanExtra("show_preview", false);

        // Stays null on tablets, so the bottom sheet setup further down is skipped.
        BottomSheetLayout bottomSheetLayout = null;
        if (flipboard.service.FlipboardManager.getInstance().isPhone()) {
            bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.comments_bottomsheet);
        }

        // On phones the CommentsView is inflated fresh, with the sheet as its layout parent but
        // not attached, and is shown as the sheet later; otherwise it is the view already in the
        // layout.
        commentsView = flipboard.service.FlipboardManager.getInstance().isPhone()
                ? (CommentsView) getLayoutInflater().inflate(R.layout.commentary_view, bottomSheetLayout, false)
                : (CommentsView) findViewById(R.id.comments_view_global);

        commentsView.section = section;
        FeedItem viewPrimaryItem = item.getPrimaryItem();
        commentsView.item = viewPrimaryItem;
        commentsView.commentaryHandler = commentaryHandler;
        // The view observes the primary item and uses the same service rule as configService
        // above.
        viewPrimaryItem.addObserver(commentsView);
        if (!viewPrimaryItem.hasSocialContext() && !viewPrimaryItem.isGoogleReaderItem()) {
            commentsView.configService = FlipboardManager.getInstance().getConfigService("flipboard");
        } else {
            commentsView.configService = FlipboardManager.getInstance().getConfigService(viewPrimaryItem.getService());
        }
        // The preview appears only when the "show_preview" extra is true and the item is not a
        // status.
        if (showPreview && !item.isStatus()) {
            commentsView.getPreview().setVisibility(View.VISIBLE);
            SocialItemPreview preview = commentsView.getPreview();
            if (item != null) {
                preview.titleView.setText(item.getTitle());
                preview.domainView.setText(item.getSourceDomain());
                String imageUrl;
                // Uses the best-fit URL for the preview's measured size. It falls back to the
                // remote-config default magazine image when the item has no image or the best-fit
                // URL is empty.
                if (item.getAvailableImage() != null) {
                    preview.imageView.setVisibility(View.VISIBLE);
                    imageUrl = item.getAvailableImage().getBestFitUrl(preview.getMeasuredWidth(), preview.getMeasuredHeight());
                    if (TextUtils.isEmpty(imageUrl)) {
                        imageUrl = RemoteConfig.getAppConfig().DefaultMagazineImageURLString;
                    }
                } else {
                    imageUrl = RemoteConfig.getAppConfig().DefaultMagazineImageURLString;
                }
                ImageLoader.with(preview.getContext()).load(imageUrl).into(preview.imageView);
            }
        } else {
            commentsView.getPreview().setVisibility(View.GONE);
        }
        // Initial load, with false as the first argument, unlike the reload after posting.
        commentsView.loadComments(false, fromUser);

        commentsView.setPreviewClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Activity activity = CommentsActivity.this;
                FeedItem clickedItem = CommentsActivity.this.item;
                FeedItemCache.remember(clickedItem);
                // Sections with at least one link open their first link, and videos open in the
                // video player. Any other item is wrapped in a new Section, added to the account
                // store if its remote id is new, and opened through an item intent.
                if (clickedItem.isSection() && clickedItem.getSectionLinks() != null && clickedItem.getSectionLinks().size() > 0) {
                    FeedIntents.openSectionLink(activity, clickedItem.getSectionLinks().get(0), "social_card");
                } else if (clickedItem.isVideo()) {
                    VideoUtil.openVideo((ArticleHost) activity, null, clickedItem, null, "layout", true);
                } else {
                    Section itemSection = new Section(clickedItem);
                    if (flipboard.service.FlipboardManager.getInstance().getAccountStore().getSection(itemSection.meta.getRemoteid()) == null) {
                        flipboard.service.FlipboardManager.getInstance().getAccountStore().addSection(itemSection);
                    }
                    activity.startActivity(FeedIntents.createItemIntent(activity, clickedItem.getId(), itemSection.meta.getRemoteid(), false,
                            false, "social_card"));
                }
            }
        });

        final RecyclerView recyclerView = commentsView.getCommentaryRecyclerView();
        // The base padding is read once, so each layout change recomputes from the same value
        // instead of adding up.
        final int bottomPadding = commentsInputContainer.getPaddingBottom();
        commentsInputContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // New bottom padding is the base plus the input height plus half the button
                // height. For example, 8 + 120 + 56/2 = 156 px, which keeps the last comment above
                // the input.
                recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), bottomPadding + v.getMeasuredHeight() + (int) (commentsInputFab.getMeasuredHeight() / 2f));
            }
        });

        // Text saved by finish is restored only when the cached item is this exact instance, since
        // the check compares references.
        final CommentsView.CommentCache commentCache = CommentsView.getCommentCache();
        if (commentCache != null && commentCache.item == this.item) {
            commentsInput.setText(commentCache.text);
            commentaryHandler.setReplyToItem(commentCache.replyToItem);
        }

        if (bottomSheetLayout != null) {
            // The sheet peeks at two thirds of the screen height, and the send button starts
            // transparent so the transform can fade it in.
            bottomSheetLayout.setPeekSheetTranslation(ToolboxUtils.getScreenHeight() * 2 / 3);
            bottomSheetLayout.setShouldDimContentView(true);
            commentsInputFab.setAlpha(0);
            final BottomSheetLayout bsl = bottomSheetLayout;
            // Posted so the sheet is shown after the layout pass.
            bottomSheetLayout.post(new Runnable() {
                @Override
                public final void run() {
                    bsl.showWithSheetView(commentsView, new com.flipboard.bottomsheet.BaseViewTransformer() {
                        @Override
                        public final void transformView(float totalTranslationY, float peekedSheetHeight, BottomSheetLayout bottomSheet, View peekedSheet) {
                            if (commentsInputContainer.getVisibility() != View.GONE) {
                                // offsetPct is the translation divided by the peek height, clamped
                                // to 0..1. The input moves from its full height below at 0 to in
                                // place at 1. The button moves from half its height down to 0; for
                                // example, a height of 56 at pct 0.5 gives 56 - 56 × 0.75 = 14.
                                // The button's alpha equals offsetPct.
                                float offsetPct = MathUtil.clamp(totalTranslationY / peekedSheetHeight, 0.0f, 1.0f);
                                commentsInputContainer.setTranslationY(commentsInputContainer.getHeight() - commentsInputContainer.getHeight() * offsetPct);
                                commentsInputFab.setTranslationY(commentsInputFab.getHeight() - commentsInputFab.getHeight() * (0.5f + (offsetPct / 2f)));
                                // A hardware layer is used only while the sheet is between its
                                // ends; at 0 or full height it is removed.
                                if (totalTranslationY == 0 || totalTranslationY == bottomSheet.getHeight()) {
                                    ToolboxUtils.setLayerType(commentsInputFab, View.LAYER_TYPE_NONE);
                                } else {
                                    ToolboxUtils.setLayerType(commentsInputFab, View.LAYER_TYPE_HARDWARE);
                                }
                                commentsInputFab.setAlpha(offsetPct);
                            }
                        }
                    });
                }
            });
            bottomSheetLayout.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public final void onSheetStateChanged(BottomSheetLayout.State state) {
                    // Hiding the sheet closes the activity, and the listener removes itself so it
                    // fires once.
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        CommentsActivity.this.finish();
                        bsl.removeOnSheetStateChangeListener(this);
                    }
                }
            });
        }

        String navFrom = getIntent().getStringExtra("flipboard_nav_from");
        // Logs the screen opening with the navigation origin passed to createIntent.
        UsageHelper.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, this.section, this.primaryItem, null)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();
        // Text changes are mapped to empty or non-empty, and distinctUntilChanged lets only
        // changes between the two animate. The subscription is bound to the activity lifecycle.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(commentsInput).map(new rx.functions.Func1<CharSequence, Boolean>() {
            @Override
            public final Boolean call(CharSequence charSequence) {
                return TextUtils.isEmpty(charSequence);
            }
        }).distinctUntilChanged().compose(LifecycleTransformers.<Boolean>bindToActivity(this)).subscribe(new rx.functions.Action1<Boolean>() {
            @Override
            public final void call(Boolean isEmpty) {
                if (isEmpty) {
                    // On emptying, the button shrinks over 100 ms, then is hidden and reset to
                    // scale 1.
                    ViewCompat.animate(commentsInputFab).scaleX(0).scaleY(0).setDuration(100).setInterpolator(interpolator).setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public final void onAnimationEnd(View view) {
                            commentsInputFab.setVisibility(View.INVISIBLE);
                            commentsInputFab.setScaleX(1f);
                            commentsInputFab.setScaleY(1f);
                        }
                    }).start();
                } else {
                    // Cancelling first stops a pending shrink whose end listener would hide the
                    // button. setListener(null) below removes that listener from the reused
                    // animator.
                    ViewCompat.animate(commentsInputFab).cancel();
                    commentsInputFab.setScaleX(0f);
                    commentsInputFab.setScaleY(0f);
                    commentsInputFab.setVisibility(View.VISIBLE);
                    ViewCompat.animate(commentsInputFab).scaleX(1f).scaleY(1f).setDuration(100).setInterpolator(interpolator).setListener(null).start();
                }
            }
        });

        if (intent.getBooleanExtra("show_keyboard", false)) {
            // Requested only when the "show_keyboard" extra is true.
            commentsInput.requestFocus();
            // The keyboard opens with focus on the input.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    void resetInput() {
        ToolboxUtils.hideSoftKeyboard(this);
        commentsInput.clearMentions();
        if (commentsInput.getText() != null) {
            commentsInput.getText().clear();
        }
        if (configService.defaultShareTextEnabled) {
            FeedItem item = primaryItem;
            String replyText;
            StringBuilder textBuilder = new StringBuilder();
            Set<String> mentions = new HashSet<>();
            Account twitterAccount = flipboard.service.FlipboardManager.getInstance().getAccountStore().getAccount("twitter");
            if (twitterAccount != null) {
                mentions.add(twitterAccount.userInfo.getScreenname());
            }
            if (item.getAuthorUsername() != null) {
                String author = item.getAuthorUsername();
                if (mentions.add(author)) {
                    textBuilder.append(StringUtil.format("@%s ", author));
                }
            }
            if (item.getSectionLinks() != null) {
                for (FeedSectionLink link : item.getSectionLinks()) {
                    if (link.username != null) {
                        String linkAuthor = link.username;
                        if (mentions.add(linkAuthor)) {
                            textBuilder.append(StringUtil.format("@%s ", linkAuthor));
                        }
                    }
                }
            }
            replyText = textBuilder.toString();
            commentsInput.setText(replyText);
            commentsInput.setSelection(replyText.length());
        }
    }

    @Override
    public final String getPageName() {
        return "social_card";
    }

    /**
     * Non-empty input is cached as stripped text with the item and the reply item; empty input
     * clears the cache. Phones skip the exit transition.
     */
    @Override
    public final void finish() {
        super.finish();
        if (!commentsInput.getText().toString().isEmpty()) {
            CommentsView.setCommentCache(new CommentsView.CommentCache(item, commentsInput.getStrippedText(), commentaryHandler.replyToItem));
        } else {
            CommentsView.setCommentCache(null);
        }
        if (flipboard.service.FlipboardManager.getInstance().isPhone()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected final void onResume() {
        // Records the start-trace resume time before the superclass resume.
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.CommentsActivity");
        super.onResume();
    }

    @Override
    protected final void onStart() {
        // Records the start-trace start time before the superclass start.
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.CommentsActivity");
        super.onStart();
    }
}
