package flipboard.service;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import flipboard.util.FeedIntents;

/**
 * Opens links that point into the app: URLs on the content API host with the path "section/{remoteid}" open that
 * section. Returns false for anything else, so the caller can hand the URL to the browser.
 */
public class FlipboardUrlHandler {

    public static boolean open(Context context, Uri uri, String navFrom, Object extra) {
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        Uri api = Uri.parse(FlipboardManager.getInstance().getFlapClient().getBaseUrl());
        if (!uri.getHost().equalsIgnoreCase(api.getHost())) {
            return false;
        }
        List<String> path = uri.getPathSegments();
        int i = path.indexOf("section");
        if (i < 0 || i + 1 >= path.size()) {
            return false;
        }
        String remoteId = String.join("/", path.subList(i + 1, path.size()));
        Section section = FlipboardManager.getInstance().getAccountStore().getSectionById(remoteId, null, null, null, null);
        FeedIntents.openSection(context, section, navFrom);
        return true;
    }
}
