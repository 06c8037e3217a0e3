package flipboard.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import flipboard.activities.ArticleHost;
import flipboard.gui.Toaster;
import flipboard.model.FeedItem;
import flipboard.service.Section;

public final class VideoUtil {

    private VideoUtil() {
    }

    /**
     * Opens a video item in a player: the given URL, else the item's H.264 file, else its video page.
     */
    public static void openVideo(ArticleHost activity, Section section, FeedItem item, String videoUrl, String navFrom, boolean autoplay) {
        String url = videoUrl;
        String type = null;
        if (url == null && item.getH264URL() != null) {
            url = item.getH264URL();
            type = "video/mp4";
        }
        if (url == null) {
            url = item.getVideoSiteURL() != null ? item.getVideoSiteURL() : item.getSourceURL();
        }
        if (url == null) {
            return;
        }
        if (type == null && url.endsWith(".mp4")) {
            type = "video/mp4";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (type != null) {
            intent.setDataAndType(Uri.parse(url), type);
        } else {
            intent.setData(Uri.parse(url));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showError(activity, url);
        }
    }
}
