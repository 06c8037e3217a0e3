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
     * Opens a video item in the player picked for it (VideoAutoplay.getVideoType): H.264 files in a video
     * player, youtube.com in the YouTube app when so set, anything else as its video page.
     */
    public static void openVideo(ArticleHost activity, Section section, FeedItem item, String videoUrl, String navFrom, boolean autoplay) {
        VideoAutoplay.VideoType videoType = VideoAutoplay.INSTANCE.getVideoType(item);
        String url = videoUrl;
        if (url == null && videoType == VideoAutoplay.VideoType.NATIVE && item.getH264URL() != null) {
            url = item.getH264URL();
        }
        if (url == null) {
            url = item.getVideoSiteURL() != null ? item.getVideoSiteURL() : item.getSourceURL();
        }
        String type = videoType == VideoAutoplay.VideoType.NATIVE ? "video/mp4" : null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (type != null) {
            intent.setDataAndType(Uri.parse(url), type);
        } else {
            intent.setData(Uri.parse(url));
        }
        if (videoType == VideoAutoplay.VideoType.YOUTUBE_APP) {
            intent.setPackage("com.google.android.youtube");
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showError(activity, url);
        }
    }
}
