/*
 * Screen for one item. It resolves the item from the section and item id extras, marks it
 * selected, and fills the toolbar layout with a view chosen by createItemView. A data URL on the
 * intent takes precedence over the item. Images and magazine items get their own views; everything
 * else is shown in a WebView whose fullscreen video is hosted in a VideoFragment.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.FlipmagItemView;
import flipboard.gui.item.ImageItemView;
import flipboard.gui.video.VideoFragment;
import flipboard.model.FeedItem;
import flipboard.util.FlipmagWebViewClient;

/**
 * Shows one item of a section, or the page at the intent's data URL. Extras: "sid", "extra_current_item", "flipboard_nav_from".
 */
public class DetailActivity extends FeedActivity {

    String navFrom;

    /**
     * Adopts the toolbar so its navigation click goes to onUpNavigation, and shows the up arrow.
     */
    public static void setupToolbar(FLToolbar toolbar, DetailActivity activity) {
        activity.setToolbar(toolbar);
        toolbar.getStyled().setShowUpButton(true);
    }

    /**
     * A tap on the item view shows or hides the toolbar.
     */
    public static void setupItemView(View itemView, FeedItem item, final DetailActivity activity) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FLToolbar toolbar = activity.getToolbar();
                if (toolbar != null) {
                    // Toggles between VISIBLE and GONE, so the content can take the freed space.
                    toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container_with_toolbar);
        FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar, this);

        String sectionId = getIntent().getStringExtra("sid");
        String itemId = getIntent().getStringExtra("extra_current_item");
        navFrom = getIntent().getStringExtra("flipboard_nav_from");
        currentSection = sectionId != null ? user.getSection(sectionId) : null;
        // The item lookup needs both the section and the item id; otherwise item is null.
        FeedItem item = currentSection != null && itemId != null ? currentSection.findItemById(itemId) : null;
        if (item != null) {
            onItemSelected(item);
            if (item.getTitle() != null) {
                toolbar.setTitle(item.getTitle());
            }
        }
        ViewGroup container = (ViewGroup) findViewById(R.id.fragment_container);
        // createItemView accepts a null item and then shows either a message or the data URL.
        container.addView(createItemView(item, toolbar), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    View createItemView(FeedItem item, FLToolbar toolbar) {
        // A data URL on the intent wins over every item-specific view below.
        String url = getIntent().getDataString();
        if (item == null && url == null) {
            TextView empty = new TextView(this);
            empty.setGravity(Gravity.CENTER);
            empty.setText(R.string.toc_no_items_error_msg);
            return empty;
        }
        // url is null here only when item is not null, so item can be dereferenced safely in these
        // branches.
        if (url == null && item.isImage()) {
            return new ImageItemView(this, currentSection, item);
        }
        if (url == null && item.getSourceMagazineURL() != null) {
            // Magazine items hide the toolbar from the start.
            toolbar.setVisibility(View.GONE);
            return new FlipmagItemView(this, item);
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new FlipmagWebViewClient(this, item));
        // Fullscreen content such as video is handed to a VideoFragment added over
        // android.R.id.content, and removed again when the page leaves fullscreen.
        webView.setWebChromeClient(new WebChromeClient() {
            VideoFragment videoFragment;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                videoFragment = new VideoFragment();
                videoFragment.setCustomView(view, callback);
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, videoFragment).commit();
            }

            @Override
            public void onHideCustomView() {
                // Guards against a hide without a prior show; the field is cleared so a later show
                // starts fresh.
                if (videoFragment != null) {
                    videoFragment.hideCustomView();
                    getSupportFragmentManager().beginTransaction().remove(videoFragment).commit();
                    videoFragment = null;
                }
            }
        });
        // With neither URL, the WebView is returned without loading anything.
        if (url != null || item.getSourceURL() != null) {
            webView.loadUrl(url != null ? url : item.getSourceURL());
        }
        return webView;
    }

    @Override
    public String getPageName() {
        return "item";
    }
}
