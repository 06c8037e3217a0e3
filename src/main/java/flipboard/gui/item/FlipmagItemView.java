/*
 * Hosts a web view that loads the flipmag page, with the item's source magazine URL query copied
 * onto it, and hands the page the toolbar height through a bridge. As a paged item it reports no
 * pages and draws itself whole.
 */
package flipboard.gui.item;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import okhttp3.HttpUrl;

import flipboard.activities.DetailActivity;
import flipboard.app.pager.PagedItem;
import flipboard.resources.R;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipmagWebViewClient;

@SuppressLint("ViewConstructor")
public final class FlipmagItemView extends FrameLayout implements PagedItem {

    FLWebView flipmagWebView;
    FLToolbar toolbar;

    public FlipmagItemView(DetailActivity context, FeedItem item) {
        super(context);
        context.getLayoutInflater().inflate(R.layout.detail_item_flipmag2, this, true);
        flipmagWebView = (FLWebView) findViewById(R.id.flipmag_webview);
        toolbar = (FLToolbar) findViewById(R.id.flipmag_toolbar);

        FlipmagWebViewClient viewClient = new FlipmagWebViewClient(context, item);
        flipmagWebView.setWebViewClient(viewClient);
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        // The page address comes from the "flipmag2_url" preference, with a built-in fallback.
        String flipmagUrl = flipboardManager.getSharedPreferences().getString("flipmag2_url", "http://cdn.magazine.example/flipmag2");

        HttpUrl magazineUrl;
        magazineUrl = HttpUrl.parse(item.getSourceMagazineURL());
        HttpUrl.Builder flipmagUrlWithMagazineUrl = HttpUrl.parse(flipmagUrl).newBuilder();
        // Adds every magazineUrl query parameter name and its value onto the flipmag URL before
        // it is loaded.
        for (String param : magazineUrl.queryParameterNames()) {
            // The names come from a set, so each name is added once with its first value: a
            // magazine query of "a=1&a=2" adds only a=1.
            flipmagUrlWithMagazineUrl.addQueryParameter(param, magazineUrl.queryParameter(param));
        }
        flipmagUrl = flipmagUrlWithMagazineUrl.build().toString();
        flipmagWebView.loadUrl(flipmagUrl);

        // Converts the bar height from pixels to dp, truncated; e.g. 168 px at density 3.0 gives
        // 56.
        FlipmagGlobals globals = new FlipmagGlobals((int) (getResources().getDimensionPixelSize(R.dimen.action_bar_height) / getResources().getDisplayMetrics().density));
        new Flipmag2Bridge(flipmagWebView)
                .setFlipmagGlobals(globals);

        DetailActivity.setupToolbar(toolbar, context);
    }

    @Override
    public int getPageCount() {
        // Reports zero pages; setCurrentPage and setNextViewIndex ignore their arguments.
        return 0;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int page) {
    }

    @Override
    public void setNextViewIndex(int index) {
    }

    @Override
    public void drawPage(Canvas canvas, int index) {
        // Any page index draws the whole view.
        draw(canvas);
    }

    @Override
    public View getView() {
        return this;
    }

    public interface FlipmagGlobalsSetter {

        void setFlipmagGlobals(FlipmagGlobals flipmagGlobals);

    }

}
