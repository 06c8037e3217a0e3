package flipboard.activities;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import flipboard.app.R;
import flipboard.gui.Toaster;

/**
 * Plays the audio given as the intent data, with a play/pause control.
 */
public class AudioPlayerActivity extends ArticleHost {

    MediaPlayer player;
    Button playButton;
    boolean prepared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = ActivityUtils.plainScreen(this, getString(R.string.audio_player_title), true);
        Uri audio = getIntent().getData();
        TextView nowPlaying = new TextView(this);
        nowPlaying.setText(audio != null ? audio.toString() : getString(R.string.audio_nothing_playing));
        content.addView(nowPlaying);
        playButton = new Button(this);
        playButton.setText(R.string.audio_play);
        playButton.setEnabled(false);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        content.addView(playButton);
        if (audio != null) {
            prepare(audio);
        }
    }

    void prepare(Uri audio) {
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                playButton.setEnabled(true);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setText(R.string.audio_play);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toaster.showError(AudioPlayerActivity.this, getString(R.string.audio_error_message_check_internet_connection));
                playButton.setEnabled(false);
                return true;
            }
        });
        try {
            player.setDataSource(this, audio);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Toaster.showError(this, getString(R.string.audio_error_message_check_internet_connection));
        }
    }

    void togglePlayback() {
        if (player == null || !prepared) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            playButton.setText(R.string.audio_play);
        } else {
            player.start();
            playButton.setText(R.string.audio_pause);
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return "audio_player";
    }
}
