/*
 * Plays recordings one at a time with a MediaPlayer, stepping through the list that PlaybackData
 * carries, starting from its position. play is the one path that loads a file: it releases the old
 * player, prepares the new one synchronously, sets the seek bar to the length in milliseconds and
 * starts a once-a-second progress loop on handler. release stops that loop and drops the player.
 * It runs before each play, at the end of each file and on destroy.
 */
package com.pelranex.voice.recorder;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelranex.voice.recorder.model.AudioFileItem;
import com.pelranex.voice.recorder.model.PlaybackData;
import com.pelranex.voice.recorder.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * Plays one recording of the list handed in as PlaybackData (extra bundle "bundle_object", key
 * "bundle_data"), with play/pause, a seek bar, and previous/next through the list.
 */
public class FilePlayActivity extends Activity {
    private List<AudioFileItem> files;
    private int position;
    private MediaPlayer mediaPlayer;
    private TextView nameText;
    private TextView elapsedText;
    private TextView totalText;
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    /**
     * Created on the main thread, so progressUpdater runs there and may touch the views.
     */
    private Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_play);
        nameText = findViewById(R.id.tv_play_file_name);
        elapsedText = findViewById(R.id.tv_play_elapsed);
        totalText = findViewById(R.id.tv_play_total);
        playPauseButton = findViewById(R.id.btn_play_pause);
        seekBar = findViewById(R.id.sb_play);

        // The bundle and its data must be present, since a missing extra throws here.
        PlaybackData data = (PlaybackData) getIntent().getBundleExtra("bundle_object").getSerializable("bundle_data");
        files = data.getFiles();
        position = data.getPosition();

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null player means the file ended or nothing has loaded yet, so the click
                // restarts the current file from the beginning.
                if (mediaPlayer == null) {
                    play();
                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.player_play);
                } else {
                    mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.pause);
                }
            }
        });
        findViewById(R.id.btn_play_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays on the first file at position 0; prev and next don't wrap around the list.
                if (position > 0) {
                    position--;
                    play();
                }
            }
        });
        findViewById(R.id.btn_play_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < files.size() - 1) {
                    position++;
                    play();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends. Progress is in milliseconds, matching the max set
                // in play.
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });
        play();
    }

    /**
     * Plays files[position] from the start, after releasing any earlier player.
     */
    private void play() {
        // Stops the old player and its progress loop before the file at position is loaded.
        release();
        File file = files.get(position).getFile();
        nameText.setText(file.getName());
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getPath());
            // prepare is synchronous and runs on the UI thread; getDuration is only valid after
            // it.
            mediaPlayer.prepare();
            seekBar.setMax(mediaPlayer.getDuration());
            // Converts milliseconds to whole seconds; for example, 95400 ms gives 95.
            totalText.setText(FileUtil.formatTime(mediaPlayer.getDuration() / 1000));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Drops the player at the end of the file, so the next play click reloads the
                    // file instead of resuming it.
                    release();
                    seekBar.setProgress(0);
                }
            });
            mediaPlayer.start();
            playPauseButton.setImageResource(R.drawable.pause);
            // Starts the loop that updateProgress keeps going every second.
            updateProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void release() {
        // Removes the queued update first, so it can't read a released player.
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playPauseButton.setImageResource(R.drawable.player_play);
    }

    private void updateProgress() {
        if (mediaPlayer != null) {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            elapsedText.setText(FileUtil.formatTime(mediaPlayer.getCurrentPosition() / 1000));
            // Reposts itself only while a player exists, so the loop ends once release sets the
            // player to null.
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }
}
