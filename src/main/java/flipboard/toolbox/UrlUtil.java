package flipboard.toolbox;

import android.net.Uri;

/**
 * URL helpers.
 */
public class UrlUtil {
    /** The host of the url, or "" when it has none. */
    public static String getHost(String url) {
        if (url == null) return "";
        String host = Uri.parse(url).getHost();
        return host != null ? host : "";
    }
}
