/*
 * Holds one MediaPlayer at a time and exposes its state through playing, prepared and failed,
 * which only this object sets. play replaces the player and prepares it asynchronously; callbacks
 * update the flags and run listener.
 */
package flipboard.service

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

/** The app's one audio player: a feed's audio item plays here, and AudioPlayerActivity shows and controls it. */
object AudioPlayer {
    @JvmStatic var playing: Uri? = null
        private set
    @JvmStatic var prepared = false
        private set
    @JvmStatic var failed = false
        private set
    /** Told of every change (the open player screen). */
    @JvmStatic var listener: Runnable? = null
    private var player: MediaPlayer? = null

    @JvmStatic
    fun play(context: Context, audio: Uri) {
        // The old player is released before the new one starts, so only one plays.
        player?.release()
        playing = audio
        prepared = false
        failed = false
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        // Playback starts as soon as preparation finishes.
        mediaPlayer.setOnPreparedListener { prepared = true; it.start(); listener?.run() }
        mediaPlayer.setOnCompletionListener { listener?.run() }
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        mediaPlayer.setOnErrorListener { _, _, _ -> fail(); true }
        try {
            mediaPlayer.setDataSource(context.applicationContext, audio)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            // A bad URI or data source fails at once, without waiting for the error callback.
            fail()
        }
    }

    private fun fail() {
        prepared = false
        failed = true
        listener?.run()
    }

    @JvmStatic
    fun isPlaying() = prepared && player?.isPlaying == true

    @JvmStatic
    fun toggle() {
        val mediaPlayer = player ?: return
        // Ignored until prepared, so a toggle during preparation or after a failure does nothing.
        if (!prepared) return
        if (mediaPlayer.isPlaying) mediaPlayer.pause() else mediaPlayer.start()
        listener?.run()
    }
}
