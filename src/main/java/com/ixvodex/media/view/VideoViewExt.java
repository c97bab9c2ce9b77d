/*
 * Playback is driven by playAt, which looks up an item in App.getItems(), loads it, seeks, starts,
 * and resets the seek bar and timers. pause and the play button stop or resume playback, and
 * release tears it down. Two runnables, at 500 ms and 3 s, keep the seek bar current and hide the
 * controls while playing. The flags loaded and prepared decide what the play button does and
 * whether getCurrentPosition asks the player or falls back to startMs. Listener calls report play,
 * pause, and the back, minimize and full-screen buttons.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixvodex.media.app.App;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;

import app.util.FileUtils;
import listener.VideoViewExtListener;
import model.VideoItem;
import util.Logger;

/**
 * The player of VideoActivity, VideoFullScreen and the floating window: a VideoView over
 * App.getItems() with a control bar (back, minimize, play/pause, seek, full screen). Once it is
 * first attached it tells its listener onReady then onPrepared; the screens answer with playAt.
 */
public class VideoViewExt extends RelativeLayout {
    private static final int HIDE_DELAY = 3000;
    private static final int PROGRESS_DELAY = 500;

    private VideoView videoView;
    private View controlsView;
    private ImageView playView;
    private SeekBar seekBar;
    private TextView currentView, durationView;
    private VideoViewExtListener listener;

    /**
     * Index into App.getItems(); kept after release so the play button can reload the same item.
     */
    private int position = 0;
    // Where the loaded item starts; stands for the playback point until the player is prepared.
    private int startMs = 0;
    /**
     * True from playAt until release; while false, the play button goes through playAt rather than
     * resuming.
     */
    private boolean loaded = false;
    /**
     * Set by onPrepared and cleared by playAt, errors and release. Only while it is true is the
     * player asked for its position.
     */
    private boolean prepared = false;
    private boolean readyFired = false;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // A paused player keeps its controls so play can be pressed.
            if (videoView.isPlaying()) controlsView.setVisibility(GONE);
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (videoView.isPlaying()) postDelayed(this, PROGRESS_DELAY);
        }
    };

    public VideoViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_video_ext, this, true);
        videoView = findViewById(R.id.view_video_ext_vv);
        controlsView = findViewById(R.id.view_video_ext_controls);
        playView = findViewById(R.id.view_video_ext_ivPlay);
        seekBar = findViewById(R.id.view_video_ext_sb);
        currentView = findViewById(R.id.view_video_ext_tvCurrent);
        durationView = findViewById(R.id.view_video_ext_tvDuration);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The seek range switches from the item's stored duration to the player's, and the
                // progress is redrawn with the real position.
                seekBar.setMax(videoView.getDuration());
                durationView.setText(FileUtils.formatDuration(videoView.getDuration() / 1000));
                updateProgress();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playView.setImageResource(android.R.drawable.ic_media_play);
                // A finished video shows the play icon and keeps its controls; the 3 s hide does
                // nothing because nothing is playing.
                showControls(true);
                if (listener != null) listener.onPause();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Handled here: the VideoView's own error dialog cannot show from the overlay service.
                Logger.error("video error " + what + "/" + extra + " at " + position);
                // Cleared so getCurrentPosition falls back to startMs instead of asking a failed
                // player.
                prepared = false;
                playView.setImageResource(android.R.drawable.ic_media_play);
                return true;
            }
        });

        playView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases: playing pauses; nothing loaded, e.g. after release, restarts item
                // position from 0; otherwise the loaded item resumes where it is.
                if (videoView.isPlaying()) {
                    pause();
                } else if (!loaded) {
                    playAt(position, 0);
                } else {
                    videoView.start();
                    playView.setImageResource(android.R.drawable.ic_media_pause);
                    startProgress();
                    if (listener != null) listener.onPlay();
                }
                // Every press shows the controls again and restarts the 3 s hide.
                showControls(true);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; the progress loop's setProgress also lands here.
                if (fromUser) {
                    videoView.seekTo(progress);
                    currentView.setText(FileUtils.formatDuration(progress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Re-arms the 3 s hide that onStartTrackingTouch cancelled.
                showControls(true);
            }
        });
        findViewById(R.id.view_video_ext_ivBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBack();
            }
        });
        findViewById(R.id.view_video_ext_ivMinimize).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onMinimize();
            }
        });
        findViewById(R.id.view_video_ext_ivFullScreen).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onFullScreen();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!readyFired) {
            readyFired = true;
            // The VideoView keeps a uri, seek and start given before its surface exists, so the
            // view is ready for playAt once it is in a window.
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onReady();
                        listener.onPrepared();
                    }
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only pending runnables are dropped here; this class stops the player in release.
        removeCallbacks(progressRunnable);
        removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }

    public void setVideoViewExtListener(VideoViewExtListener listener) {
        this.listener = listener;
    }

    /**
     * Plays item index of App.getItems() from startMs. An index outside the list is ignored.
     */
    public void playAt(int index, int startMs) {
        ArrayList<VideoItem> items = App.getInstance().getItems();
        // Example: with 3 items, index 3 or -1 returns at once, leaving position and playback as
        // they were.
        if (index < 0 || index >= items.size()) return;
        VideoItem item = items.get(index);
        position = index;
        // A negative start becomes 0, which also skips the seek below.
        this.startMs = Math.max(startMs, 0);
        // Until the new onPrepared, getCurrentPosition reports startMs; a start of 90000 puts the
        // seek bar at 90000 and the text at 90 s.
        prepared = false;
        loaded = true;
        if (item.getUri() != null) {
            videoView.setVideoURI(item.getUri());
        } else {
            videoView.setVideoPath(item.getPath());
        }
        // Given before the player is prepared, the seek is applied once it is.
        if (this.startMs > 0) videoView.seekTo(this.startMs);
        videoView.start();
        playView.setImageResource(android.R.drawable.ic_media_pause);
        // Stored duration in ms until onPrepared sets the player's; the text takes whole seconds.
        seekBar.setMax((int) item.getDuration());
        seekBar.setProgress(this.startMs);
        currentView.setText(FileUtils.formatDuration(this.startMs / 1000));
        durationView.setText(FileUtils.formatDuration((int) (item.getDuration() / 1000)));
        startProgress();
        showControls(true);
        if (listener != null) listener.onPlay();
    }

    /** The index in App.getItems() of the item last given to playAt. */
    public int getPosition() {
        return position;
    }

    /** The playback point in ms. */
    public int getCurrentPosition() {
        // Example: right after playAt(i, 90000), this returns 90000 until onPrepared, and the
        // player's own position after that.
        return prepared ? videoView.getCurrentPosition() : startMs;
    }

    public void pause() {
        // The progress loop stops here; the controls stay up because hideRunnable only hides while
        // playing.
        videoView.pause();
        removeCallbacks(progressRunnable);
        playView.setImageResource(android.R.drawable.ic_media_play);
        if (listener != null) listener.onPause();
    }

    public void release() {
        // Stops the player and drops the listener, so a later completion or posted ready call
        // reaches no screen; position is kept.
        removeCallbacks(progressRunnable);
        removeCallbacks(hideRunnable);
        videoView.stopPlayback();
        listener = null;
        loaded = false;
        prepared = false;
    }

    /** Shows (for 3 s while playing) or hides the controls. */
    public void showControls(boolean show) {
        // Any pending hide is cancelled first so the new count starts now; the hide only takes
        // effect if the video is playing when it runs.
        removeCallbacks(hideRunnable);
        if (show) {
            controlsView.setVisibility(VISIBLE);
            postDelayed(hideRunnable, HIDE_DELAY);
        } else {
            controlsView.setVisibility(GONE);
        }
    }

    private void startProgress() {
        removeCallbacks(progressRunnable);
        postDelayed(progressRunnable, PROGRESS_DELAY);
    }

    private void updateProgress() {
        // Uses getCurrentPosition, so before preparation the bar shows startMs rather than 0.
        int current = getCurrentPosition();
        seekBar.setProgress(current);
        currentView.setText(FileUtils.formatDuration(current / 1000));
    }
}
