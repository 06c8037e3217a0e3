package flipboard.util

import flipboard.service.FlipboardManager

/** How youtube.com videos play: 1 in the YouTube app, 2 through the player API, anything else in a web view. */
object YouTubeSettings {
    const val PLAYER_MODE_PREF_KEY = "pref_key_youtube_player_mode"

    @JvmStatic
    fun playerMode(): Int = FlipboardManager.instance.sharedPreferences.getInt(PLAYER_MODE_PREF_KEY, 0)
}
