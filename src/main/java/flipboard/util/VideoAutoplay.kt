/*
 * Decides whether feed videos autoplay and which player type handles a feed item's video. Autoplay
 * is off on mobile networks and on connected, unmetered networks of the restricted type. Otherwise
 * the user preference decides, falling back to the mutable autoplayDefault. getVideoType picks a
 * VideoType, and videoTypeToString maps each type to a fixed label.
 */
package flipboard.util

import flipboard.io.NetworkManager
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

object VideoAutoplay {
    val AUTOPLAY_PREF_KEY = "pref_key_autoplay_video_in_feeds"
    var autoplayDefault = true

    /**
     * Return true if videos in feeds should play automatically.
     */
    fun isAutoplayEnabled(): Boolean {
        // Mobile is checked first, so on mobile the stored preference is never read.
        if (FlipboardManager.instance.networkManager.isMobile) {
            return false
        }
        val connectivity = FlipboardManager.instance.networkManager
        if (connectivity.isConnected && !connectivity.isMetered && connectivity.type == NetworkManager.RESTRICTED_TYPE) {
            return false
        }

        return FlipboardManager.instance.sharedPreferences.getBoolean(AUTOPLAY_PREF_KEY, autoplayDefault)
    }

    fun getVideoType(item: FeedItem): VideoType {
        // When videoSiteURL is null, sourceURL must be non-null or this throws.
        val videoURL = item.videoSiteURL ?: item.sourceURL!!
        val videoFormat: String
        // An h264URL or an .mp4 ending marks the video as h264.
        if (item.h264URL != null || videoURL.endsWith(".mp4")) {
            videoFormat = "h264"
        } else {
            videoFormat = "video"

        }

        val videoType: VideoType
        // Precedence is embed HTML, then h264, then a youtube.com URL, then a plain webview.
        // Example: an item with embed HTML and an .mp4 URL gets EMBEDDED_WEBVIEW.
        if (item.videoEmbedHTML != null) {
            videoType = VideoType.EMBEDDED_WEBVIEW
        } else if ("h264" == videoFormat) {
            videoType = VideoType.NATIVE
        } else if (videoURL.contains("youtube.com")) {
            // Player mode 1 maps to the app, 2 to the API, and any other value to the YouTube
            // webview.
            when (YouTubeSettings.playerMode()) {
                1 -> videoType = VideoType.YOUTUBE_APP
                2 -> videoType = VideoType.YOUTUBE_API
                else -> videoType = VideoType.YOUTUBE_WEBVIEW
            }
        } else {
            videoType = VideoType.WEBVIEW
        }
        return videoType
    }

    fun videoTypeToString(videoType: VideoType): String {
        return when (videoType) {
            VideoAutoplay.VideoType.EMBEDDED_WEBVIEW -> "embedded_webview"
            VideoAutoplay.VideoType.NATIVE -> "native"
            VideoAutoplay.VideoType.WEBVIEW -> "webview"
            VideoAutoplay.VideoType.YOUTUBE_API -> "youtubeApi"
            VideoAutoplay.VideoType.YOUTUBE_APP -> "youtubeApp"
            VideoAutoplay.VideoType.YOUTUBE_WEBVIEW -> "youtubeWebview"
        }
    }

    enum class VideoType {
        EMBEDDED_WEBVIEW,
        NATIVE, // Plays natively
        YOUTUBE_API,
        YOUTUBE_APP,
        YOUTUBE_WEBVIEW,
        WEBVIEW // Non YouTube videos that play in a webview
    }
}
