/*
 * Renders the cover page of a section. It has a full-bleed background image with a bottom
 * gradient, a title and subtitle at the top, contributor names and avatars under them, and
 * attribution, metrics and a privacy icon at the bottom. onFinishInflate looks up the child views
 * and wires the invite button, so it must run before bind or setItem fill those views from the
 * section and its cover FeedItem. Metrics and contributors can arrive later: metrics through an
 * activity fetch, and contributors through section update events subscribed in onAttachedToWindow,
 * which also starts the contributors request.
 */
package flipboard.gui.section.cover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import rx.functions.Func1;

import flipboard.activities.ArticleHost;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.comments.OverlappingFacePileView;
import flipboard.gui.section.LegalTextStyler;
import flipboard.gui.section.item.SectionItem;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.service.Account;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteConfig;
import flipboard.service.Section;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.RxUtils;
import flipboard.toolbox.ToolboxUtils;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageLoader;
import flipboard.util.FeedIntents;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of the {@link SectionItem section item} on the Section Cover.
 */
public class SectionCover extends FLViewGroup implements SectionItem {
    /**
     * Item whose title, description, metrics and images fill the cover.
     */
    FeedItem coverItem;

    Section section;
    protected FLMediaView backgroundImage;
    protected View bottomGradient;

    protected FLTextView titleView;
    protected FLTextView subtitleView;

    protected LinearLayout contributorsInfo;
    protected FLTextView authorView;
    protected OverlappingFacePileView contributorAvatars;
    protected View inviteContributorsView;

    protected FLTextView infoView;
    protected MetricBar metricBar;
    protected View privacyIcon;

    /**
     * The interface declares no methods and is never called. A non-null listener only switches
     * setBackgroundImageView to fetching a bitmap instead of loading straight into the media view.
     */
    private SectionCoverReadyListener readyListener;
    /**
     * Total contributors from the last setContributors call, not capped at the five faces shown.
     * It stays 0 until that call, which makes a tap on the contributor row take the profile path.
     */
    int contributorCount = 0;

    public interface SectionCoverReadyListener {
    }

    public SectionCover(Context context) {
        super(context);
    }

    public SectionCover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundImage = (FLMediaView) findViewById(flipboard.app.R.id.section_cover_background_image);
        bottomGradient = findViewById(flipboard.app.R.id.section_cover_bottom_gradient);
        titleView = (FLTextView) findViewById(flipboard.app.R.id.section_cover_title);
        subtitleView = (FLTextView) findViewById(flipboard.app.R.id.section_cover_subtitle);

        contributorsInfo = (LinearLayout) findViewById(flipboard.app.R.id.section_cover_contributors_info);
        authorView = (FLTextView) findViewById(flipboard.app.R.id.section_cover_author);
        contributorAvatars = (OverlappingFacePileView) findViewById(flipboard.app.R.id.section_cover_contributor_avatars);
        inviteContributorsView = findViewById(flipboard.app.R.id.section_cover_invite_contributors);
        inviteContributorsView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Assumes the view is hosted in an ArticleHost context; the cast fails otherwise.
                final ArticleHost context = (ArticleHost) SectionCover.this.getContext();
                // Requests an invite link for this magazine and uses the emitted pair as email
                // subject and body text. The bindView step below drops a result that arrives after
                // this view detaches.
                FlipboardManager.getInstance().getFlapClient().requestInviteLink(context, section.meta.getRemoteid(), section.getTitle(), section.meta.getImageUrl(), true)
                        .doOnNext(new rx.functions.Action1<Pair<String, String>>() {
                            @Override public void call(Pair<String, String> pair) {
                                String subject = pair.first;
                                String initialText = pair.second;
                                Account account = FlipboardManager.getInstance().getAccountStore().getAccount("flipboard");
                                inviteContributorsView.setVisibility(View.INVISIBLE);
                                SocialHelper.sendInviteEmail(context, account.getName(), section.getTitle(), subject, initialText);
                                inviteContributorsView.setVisibility(View.VISIBLE);

                                UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                                        .set(UsageEvent.CommonEventData.magazine_id, section.meta.getRemoteid())
                                        .set(UsageEvent.CommonEventData.url, subject)
                                        .set(UsageEvent.CommonEventData.partner_id, section.meta.getPartnerId())
                                        .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                                        .set(UsageEvent.CommonEventData.nav_from, "magazine_cover")
                                        .submit();
                            }
                        }).compose(RxLifecycleAndroid.<Pair<String, String>>bindView(SectionCover.this))
                        .subscribe(new ObserverAdapter());
            }
        });

        infoView = (FLTextView) findViewById(flipboard.app.R.id.section_cover_info);
        metricBar = (MetricBar) findViewById(flipboard.app.R.id.section_cover_metric_bar);
        privacyIcon = findViewById(flipboard.app.R.id.section_cover_privacy_icon);

        Context context = getContext();

        // Start the metrics off as white.
        metricBar.setUnselectedTextColor(ContextCompat.getColor(context, flipboard.app.R.color.white));

        // Set up gradients.
        // Gradient 1: bottom.
        bottomGradient.setBackground(LegalTextStyler.createGradient(
                ContextCompat.getColor(context, flipboard.app.R.color.gradient_base),
                Gravity.BOTTOM));

        contributorAvatars.setAvatarSize(getResources().getDimensionPixelSize(flipboard.app.R.dimen.section_item_cover_facepile_avatar_size));
    }

    /**
     * Every child gets the full parent spec with no width used, except the metric bar.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureChildWithMargins(backgroundImage, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(contributorsInfo, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(subtitleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(infoView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Must be measured before the metric bar, whose available width is reduced by this icon's
        // measured width with margins.
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Keep the metric bar clear of the privacy icon.
        measureChildWithMargins(metricBar, widthMeasureSpec, getMeasuredWidthWithMargins(privacyIcon), heightMeasureSpec, 0);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The background fills the whole bounds, and the gradient is pinned to the bottom edge at
        // its measured height. Both ignore padding.
        backgroundImage.layout(left, top, right, bottom);
        bottomGradient.layout(left, bottom - bottomGradient.getMeasuredHeight(), right, bottom);

        int origLeft = getPaddingLeft();
        int origTop = 0;
        int origRight = right - left - getPaddingRight();
        // Top stack: each value layoutChildFromTop returns is added to bottomOfTitle, so the
        // title, subtitle and contributor row follow one another downward from y = 0, without top
        // padding.
        int bottomOfTitle = origTop;

        int gravity = Gravity.START;
        bottomOfTitle += layoutChildFromTop(titleView, bottomOfTitle, origLeft, origRight, gravity);
        bottomOfTitle += layoutChildFromTop(subtitleView, bottomOfTitle, origLeft, origRight, gravity);
        layoutChildFromTop(contributorsInfo, bottomOfTitle, origLeft, origRight, gravity);

        int origBottom = bottom - top - getPaddingBottom();
        // Bottom stack: the info line is centred against the bottom padding, and bottomOfInfo is
        // the line just above it. The metric bar (start) and the privacy icon (end) both rest on
        // that line, side by side.
        int bottomOfInfo = origBottom - layoutChildFromBottom(infoView, origBottom, origLeft, origRight, Gravity.CENTER_HORIZONTAL);
        layoutChildFromBottom(metricBar, bottomOfInfo, origLeft, origRight, gravity);
        layoutChildFromBottom(privacyIcon, bottomOfInfo, origLeft, origRight, Gravity.END);
    }

    @Override public final void bind(Section section, FeedItem item) {
        // Set before setItem so that an item passed here is used instead of section.coverFeedItem;
        // a null item lets setItem fall back.
        coverItem = item;
        setItem(section);
    }

    @Override public FeedItem getItem() {
        return coverItem;
    }

    @Override public View getView() {
        return this;
    }

    /**
     * Does nothing.
     */
    @Override public final void setActionClickListener(int action, OnClickListener onClickListener) { }

    @Override public final boolean isActionVisible(int action) {
        return false;
    }

    @Override public final boolean isCompact() {
        return false;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs only once an item is set, so bind or setItem must come before attachment for
        // contributors to load, and each attach subscribes again. The contributors request at the
        // end hands its result to Section.ContributorsObserver. This view changes its contributor
        // display only through the event subscription, which is set up before the request starts.
        if (coverItem != null) {
            // Update the contributor list when an update event for this section arrives.
            Section.getEventBus()
                    .events()
                    .filter(new Func1<Section.Event, Boolean>() {
                        @Override public Boolean call(Section.Event event) {
                            // Keeps only Updated events for this cover's section.
                            return event instanceof Section.Event.Updated && event.section.isSameAs(section);
                        }
                    })
                    .compose(RxLifecycleAndroid.<Section.Event>bindView(this))
                    .map(new Func1<Section.Event, List<CoverContributor>>() {
                        @Override public List<CoverContributor> call(Section.Event event) {
                            return LegalTextStyler.getContributors(event.section, coverItem);
                        }
                    })
                    .distinctUntilChanged().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<List<CoverContributor>>() {
                        @Override public void onNext(List<CoverContributor> contributors) {
                            setContributors(contributors);
                        }
                    });

            // Fetch the magazine's contributors.
            RxUtils.applySchedulers(FlipboardManager.getInstance().getFlapClient().getClient().magazineContributors(section.meta.getRemoteid()))
                    .subscribe(new Section.ContributorsObserver(section));
        }
    }

    public void setItem(Section newSection) {
        section = newSection;
        // Called directly with no item set, the section's own cover item is used. A later call for
        // another section keeps the item already stored.
        if (coverItem == null) {
            coverItem = section.coverFeedItem;
        }

        if (section.isPublic()) {
            privacyIcon.setVisibility(View.GONE);
        } else {
            privacyIcon.setVisibility(View.VISIBLE);
        }

        if (coverItem != null) {
            // Posted so it runs after the current layout pass, when backgroundImage may have a
            // real size for the bitmap fetch. Before layout its width and height are 0, and the
            // screen size is used instead.
            post(new Runnable() {
                @Override public void run() {
                    setBackgroundImageView(coverItem);
                }
            });

            // Cached metrics are reused unless shouldFetchActivity reports them stale at the
            // current time. Otherwise one activity fetch for this item's activity id replaces
            // them.
            if (coverItem.getCommentary().profileMetrics != null && !coverItem.shouldFetchActivity(System.currentTimeMillis())) {
                // If we already have recentMetrics and don't need to update, show the data we have.
                showProfileMetrics(coverItem.getCommentary().profileMetrics);
            } else {
                FlipboardManager.getInstance().fetchItemActivity(Collections.singletonList(coverItem.getItemActivityId()),
                        new FlapClient.ResultCallback() {
                            @Override public void onSuccess(Object obj) {
                                List<Metric> newMetrics = ((CommentaryResult) obj).getProfileMetrics();
                                if (newMetrics != null) {
                                    // Storing and showing the metrics both run on the UI thread
                                    // because showProfileMetrics changes views. A null metric list
                                    // or a failure leaves the bar as it was.
                                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            coverItem.getCommentary().profileMetrics = newMetrics;
                                            showProfileMetrics(coverItem.getCommentary().profileMetrics);
                                        }
                                    });
                                }
                            }

                            @Override public void onFailure(String failureMessage) { }
                        }
                );
            }
            String title = coverItem.getTitle();
            if (!MathUtil.isEmpty(title)) {
                /* Finds the right font size to fit the title on one line, if it's actually a single line.
                 * Allows scaling the title to no smaller than a certain percentage of its original size.
                 */
                final float MIN_TITLE_SCALE_FACTOR = 0.85f;
                // Worked numbers: a 40dp title dimension gives minFontSize (int)(40 × 0.85) = 34,
                // with 32dp kept free on each side. Sizes 40 down to 34 are tried until the text
                // width plus 64dp is below the screen width.
                int reservedWidth = ToolboxUtils.dpToPx(32.0f, getContext()) * 2;
                int fullFontSize = ToolboxUtils.pxToDp(getResources().getDimensionPixelSize(flipboard.app.R.dimen.section_item_cover_title), getContext());
                int minFontSize = (int) (fullFontSize * MIN_TITLE_SCALE_FACTOR);
                int currentFontSize = fullFontSize;

                // Hidden but still laid out while trial sizes are applied, so the intermediate
                // sizes are not seen.
                titleView.setVisibility(INVISIBLE);
                titleView.setText(title);

                // Adjust font size to fit the current text
                for (int fontSize = currentFontSize; fontSize >= minFontSize; fontSize--) {
                    currentFontSize = fontSize;
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentFontSize);
                    titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    // On a fit the loop stops with that size set. A miss resets to full size, so
                    // if no size down to minFontSize fits, the title ends at full size.
                    if (titleView.getMeasuredWidth() + reservedWidth < ToolboxUtils.getScreenWidth()) {
                        break;
                    }
                    // Doesn't fit, restore original size
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fullFontSize);
                }
                titleView.setVisibility(VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            ToolboxUtils.setTextOrGone(subtitleView, coverItem.getDescription());
        }

        contributorsInfo.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // With more than one contributor, the tap opens the contributor list, but only
                // when section.contributors is non-empty. With 0 or 1 it opens the magazine's
                // profile section, and does nothing when there is no profile link.
                if (contributorCount > 1) {
                    if (!(section.contributors == null || section.contributors.isEmpty())) {
                        FeedIntents.openContributors(getContext(), section.meta.getRemoteid(), "magazine_cover");
                    }
                } else {
                    FeedSectionLink profileSectionLink = section.meta.getProfileSectionLink();
                    if (profileSectionLink != null) {
                        Section profileSection = FlipboardManager.getInstance().getAccountStore().getSectionForLink(profileSectionLink);
                        FeedIntents.openSection(getContext(), profileSection, "mag_cover");
                    }
                }
            }
        });
    }

    private void showProfileMetrics(List<Metric> recentMetrics) {
        // At most four metrics are shown: six metrics give subList(0, 4) and two give subList(0,
        // 2). The click callback returns false for every position.
        int maxBarCount = Math.min(4, recentMetrics.size());
        metricBar.setMetrics(recentMetrics.subList(0, maxBarCount), new kotlin.jvm.functions.Function1<Integer, Boolean>() {
            @Override public Boolean invoke(Integer position) {
                return false;
            }
        });
    }

    private void setInfoText(FeedItem mainItem) {
        String caption = LegalTextStyler.getAttributionText(mainItem);
        ToolboxUtils.setTextOrGone(infoView, caption);

        final String sourceUrl = mainItem.getSourceURL();
        // Without a source URL, no click listener is set here.
        if (sourceUrl != null) {
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl));
                    getContext().startActivity(intent);
                }
            });
        }
    }

    /**
     * Sets the list of contributors to the cover image.
     */
    final void setContributors(List<CoverContributor> contributors) {
        // With several contributors, the text is built with the argument 3, then 2, then 1,
        // stopping at the first whose measured width plus twice the container margin is below the
        // screen width. If none fits, the text built with 1 stays. The view is INVISIBLE during
        // the trials.
        if (contributors.size() > 1) {
            int reservedHorizontalSpace = getResources().getDimensionPixelSize(flipboard.app.R.dimen.container_margin) * 2;

            authorView.setVisibility(View.INVISIBLE);
            int maxLines = 3;
            for (int numberOfLines = maxLines; numberOfLines > 0; numberOfLines--) {
                authorView.setText(LegalTextStyler.getContributorsText(contributors, numberOfLines));
                // measure the view
                authorView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // does it fit?
                int contributorsWidth = authorView.getMeasuredWidth() + reservedHorizontalSpace;
                if (contributorsWidth < ToolboxUtils.getScreenWidth()) {
                    break;
                }
            }
            authorView.setVisibility(View.VISIBLE);
        } else {
            // With zero or one contributor, there is a single try with the argument 1.
            ToolboxUtils.setTextOrGone(authorView, LegalTextStyler.getContributorsText(contributors, 1));
        }

        boolean canInviteContributors = false;
        // Inviting is offered only on magazines. It goes to the owner, or to a contributor of the
        // magazine's target when the magazine lets contributors invite others.
        if (section.isMagazine()) {
            if (section.meta.getMagazineTarget() != null && FlipboardManager.getInstance().getAccountStore().isContributor(section.meta.getMagazineTarget()) &&
                    section.meta.getMagazineContributorsCanInviteOthers()) {
                canInviteContributors = true;
            }
            if (section.isOwnedBy(FlipboardManager.getInstance().getAccountStore()) || canInviteContributors) {
                canInviteContributors = true;
            }
        }
        int visibility = canInviteContributors ? View.VISIBLE : View.GONE;
        inviteContributorsView.setVisibility(visibility);

        contributorAvatars.setVisibility(View.VISIBLE);

        // Stores the full count before the avatar cap, so the contributorsInfo click still sees,
        // for example, 8 when only five faces show.
        contributorCount = contributors.size();
        int maxAvatars;
        ArrayList<OverlappingFacePileView.FaceItem> images = new ArrayList<>(contributors.size());
        for (CoverContributor item : contributors) {
            // Contributors without an image still get a face item, with a null URL.
            String imageUrl = item.image != null ? item.image.getSmallestUrl() : null;
            images.add(new OverlappingFacePileView.FaceItem(item.name, imageUrl));
            // Caps the face pile at five; with 8 contributors the loop stops after adding the
            // fifth.
            maxAvatars = 5;
            if (images.size() >= maxAvatars) {
                break;
            }
        }
        contributorAvatars.setFacePileList(images);
    }

    void setBackgroundImageView(FeedItem item) {
        // Image sources are tried in order: the main item's available image, then the item's cover
        // image, then the first image item in section.items, then the remote-config default URL.
        // setInfoText runs with whichever item supplied the image and is not called for the
        // default.
        FeedItem mainItem = item.getMainItem();
        Image image = null;
        if (mainItem != null) {
            image = mainItem.getAvailableImage();
        }
        ImageLoader.Builder builder;
        if (image != null) {
            builder = ImageLoader.with(getContext()).load(image);
            setInfoText(mainItem);
        } else if (item.getCoverImage() != null) {
            builder = ImageLoader.with(getContext()).load(item.getCoverImage());
            setInfoText(item);
        } else {
            mainItem = LegalTextStyler.findFirstImageItem(section.items);
            if (mainItem != null) {
                builder = ImageLoader.with(getContext())
                        .load(mainItem.getAvailableImage());
                setInfoText(mainItem);
            } else {
                builder = ImageLoader.with(getContext())
                        .load(RemoteConfig.getAppConfig().DefaultMagazineImageURLString);
            }
        }

        if (readyListener != null) {
            // The bitmap is sized to the view when it has been laid out, and to the screen
            // otherwise, because the view may not have been measured yet.
            builder.asBitmap().fetch(
                    backgroundImage.getWidth() > 0 ? backgroundImage.getWidth() : ToolboxUtils.getScreenWidth(),
                    backgroundImage.getHeight() > 0 ? backgroundImage.getHeight() : ToolboxUtils.getScreenHeight())
                    .subscribe(new ObserverAdapter<Bitmap>() {
                        @Override public void onNext(Bitmap bitmap) {
                            backgroundImage.setBitmap(bitmap);
                        }

                        @Override public void onCompleted() {
                        }
                    });
        } else {
            builder.intoMediaView(backgroundImage);
        }
    }

    public void setOnSectionCoverReadyListener(SectionCover.SectionCoverReadyListener listener) {
        readyListener = listener;
    }
}
