package flipboard.gui.item;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import flipboard.gui.FLWebView;

/**
 * JavaScript bridge of the flipmag page: the page reads its globals through
 * {@code window.flipmagBridge.getGlobals()}, which returns them as JSON.
 */
public class Flipmag2Bridge implements FlipmagItemView.FlipmagGlobalsSetter {

    static final String JS_NAME = "flipmagBridge";

    private final FLWebView webView;
    private volatile String globalsJson = "{}";

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public Flipmag2Bridge(FLWebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(this, JS_NAME);
    }

    @Override
    public void setFlipmagGlobals(FlipmagGlobals flipmagGlobals) {
        globalsJson = new Gson().toJson(flipmagGlobals);
    }

    @JavascriptInterface
    public String getGlobals() {
        return globalsJson;
    }
}
