/*
 * Shows one zoomable image full screen, either for a feed item with its section or for a bare URL
 * with neither. populate inflates the layout and loads the image fitted to the screen. It then
 * either uses the item's render hints for a gallery title and click-out button or hands the view
 * to DetailActivity for standard setup. Ad display is reported on populate and on each return to
 * the foreground, both of which reset viewStartTime. The viewed time since then is reported on
 * detach and when the app goes to the background.
 */
package flipboard.gui.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import flipboard.activities.ArticleHost;
import flipboard.activities.DetailActivity;
import flipboard.resources.R;
import flipboard.gui.FLTextView;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.toolbox.EventBus;
import flipboard.util.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * A view for an individual image item.
 */
public final class ImageItemView extends FrameLayout {

    private final FeedItem item;
    private final Section section;

    ImageViewTouch imageView;
    String imageUrl;
    String title;
    FLTextView titleView;
    FLTextView albumTitleView;
    Button albumButton;
    /**
     * Elapsed-realtime millis at the last display report; reportViewed measures from here, e.g.
     * displayed at 10000 and detached at 13500 reports 3500 ms.
     */
    long viewStartTime = -1;

    public ImageItemView(Context context, Section section, FeedItem item) {
        super(context);
        this.item = item;
        this.section = section;
        // Takes the item's largest image URL.
        imageUrl = item.getLargestUrl();
        title = item.getTitle();
        populate();
    }

    /**
     * With no item or section, no ad metrics are ever reported and populate always takes the
     * DetailActivity branch.
     */
    public ImageItemView(Context context, String url) {
        super(context, null);

        imageUrl = url;
        title = null;
        item = null;
        section = null;
        populate();
    }

    private void populate() {
        setBackgroundColor(Color.BLACK);

        LayoutInflater.from(getContext()).inflate(R.layout.detail_item_image, this, true);
        imageView = (ImageViewTouch) findViewById(R.id.image);
        titleView = (FLTextView) findViewById(R.id.title);
        albumTitleView = (FLTextView) findViewById(R.id.album_item_title);
        albumButton = (Button) findViewById(R.id.storyboard_album_item_button);

        // title is null when built from a bare URL.
        titleView.setText(title);

        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        ImageLoader.with(getContext()).load(imageUrl).fitCenter().into(imageView);

        // Having no hints also covers the bare-URL case; the else branch requires the context to
        // be a DetailActivity.
        CustomizationsRenderHints renderHints = item != null ? item.getItemRenderHints() : null;
        if (renderHints != null) {
            String galleryTitle = renderHints.getGalleryTitle();
            if (!TextUtils.isEmpty(galleryTitle)) {
                albumTitleView.setText(galleryTitle);
                albumTitleView.setVisibility(View.VISIBLE);
            }
            final String clickOutButtonText = renderHints.getClickOutButtonText();
            final String clickOutButtonUrl = renderHints.getClickOutButtonURL();
            // The button appears only when both its text and its URL are non-empty.
            if (!TextUtils.isEmpty(clickOutButtonText) && !TextUtils.isEmpty(clickOutButtonUrl)) {
                albumButton.setText(clickOutButtonText);
                albumButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Ad ad = item.getFlintAd();
                        // An ad on the item, together with a section, sends the click through
                        // AdManager, which needs an ArticleHost context, and then tracks it.
                        // Otherwise the URL handler tries to open the link, and only when that
                        // returns false does it go to a generic ACTION_VIEW intent.
                        if (ad != null && section != null) {
                            AdManager.handleClick((ArticleHost) getContext(), section, ad, clickOutButtonUrl);
                            AdManager.trackClick(ad.click_value, ad.click_tracking_urls, ad);
                        } else if (!FlipboardUrlHandler.open(getContext(), Uri.parse(clickOutButtonUrl), "advertisement", null)) {
                            getContext().
                                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutButtonUrl)));
                        }
                    }
                });
                albumButton.setVisibility(View.VISIBLE);
            }

        } else {
            DetailActivity.setupItemView(this, item, (DetailActivity) getContext());
        }

        // The timer starts right after the display report, the same order the foreground path
        // uses.
        reportDisplayed();
        viewStartTime = SystemClock.elapsedRealtime();
    }

    public void setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener listener) {
        imageView.setSingleTapListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Viewed time is reported each time the view leaves the window.
        reportViewed();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        // On a background event the viewed time is reported. On a foreground event display is
        // reported again and the timer restarts.
        EventBus.events().compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.<EventBus.BusEvent>bindView(this)).subscribe(new rx.functions.Action1<EventBus.BusEvent>() {
            @Override
            public void call(EventBus.BusEvent busEvent) {
                if (busEvent instanceof EventBus.BusEvent.BackgroundEvent) {
                    reportViewed();
                } else if (busEvent instanceof EventBus.BusEvent.ForegroundEvent) {
                    reportDisplayed();
                    viewStartTime = SystemClock.elapsedRealtime();
                }
            }
        });
        super.onAttachedToWindow();
    }

    void reportViewed() {
        // Does nothing unless the item has ad metric values with a viewed entry; a view built from
        // a bare URL always returns here.
        if (item == null || item.getAdMetricValues() == null || item.getAdMetricValues().viewed == null) return;
        long elapsedMillis = SystemClock.elapsedRealtime() - viewStartTime;
        AdManager.trackViewed(item.getAdMetricValues().viewed, elapsedMillis, null, null);
    }

    void reportDisplayed() {
        // Same guard, but for the display entry, and no elapsed time is sent.
        if (item == null || item.getAdMetricValues() == null || item.getAdMetricValues().display == null) return;
        AdManager.trackDisplay(item.getAdMetricValues().display, null, false);
    }
}
