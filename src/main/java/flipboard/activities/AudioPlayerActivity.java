/*
 * Screen for the shared AudioPlayer. It shows the playing URI and a button that toggles playback.
 * It registers itself as the player's listener, so run refreshes the button whenever the player
 * changes.
 */
package flipboard.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.service.AudioPlayer;

/**
 * Shows what the app's audio player plays, with a play/pause control.
 */
public class AudioPlayerActivity extends ArticleHost implements Runnable {

    Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = ActivityUtils.plainScreen(this, getString(R.string.audio_player_title), true);
        Uri audio = AudioPlayer.getPlaying();
        TextView nowPlaying = new TextView(this);
        nowPlaying.setText(audio != null ? audio.toString() : getString(R.string.audio_nothing_playing));
        content.addView(nowPlaying);
        playButton = new Button(this);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioPlayer.toggle();
            }
        });
        content.addView(playButton);
        // Registers first, then calls run once so the button shows the current state before any
        // change arrives.
        AudioPlayer.setListener(this);
        run();
    }

    /** Shows the player's state: called on every change while this screen is open. */
    @Override
    public void run() {
        playButton.setEnabled(AudioPlayer.getPrepared());
        playButton.setText(AudioPlayer.isPlaying() ? R.string.audio_pause : R.string.audio_play);
        // The error toast is shown on every run while the player reports failure, not only once.
        if (AudioPlayer.getFailed()) {
            Toaster.showError(this, getString(R.string.audio_error_message_check_internet_connection));
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the listener only if it is still this screen, so a newer screen that registered
        // later keeps its listener.
        if (AudioPlayer.getListener() == this) {
            AudioPlayer.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return "audio_player";
    }
}
