/*
 * Decides for each navigation whether the web view loads a URL itself or hands it to another app
 * through ACTION_VIEW.
 */
package flipboard.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.activities.DetailActivity;
import flipboard.model.FeedItem;

/**
 * Keeps the page's own loads in the web view and opens links the user taps outside the app.
 */
public class FlipmagWebViewClient extends WebViewClient {

    private final DetailActivity activity;

    public FlipmagWebViewClient(DetailActivity activity, FeedItem item) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe loads and navigations without a user gesture, such as redirects or
        // script-driven loads, return false so the web view loads them itself.
        if (!request.isForMainFrame() || !request.hasGesture()) {
            return false;
        }
        return openOutside(request.getUrl());
    }

    boolean openOutside(Uri uri) {
        // Returning false, for a finishing activity or when no app can handle the URL, lets the
        // web view load the link itself.
        if (activity.isFinishing()) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
