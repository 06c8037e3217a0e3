/*
 * A WebView that switches on JavaScript and DOM storage as soon as it is inflated from layout XML,
 * so pages that depend on scripts or local storage work in it.
 */
package flipboard.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class FLWebView extends WebView {

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
