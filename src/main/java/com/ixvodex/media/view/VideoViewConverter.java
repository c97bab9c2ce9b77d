/*
 * Shares the view_video_ext layout with VideoViewExt. setVideoItem loads a source and calls start,
 * which begins playback and a 500 ms progress loop; the play button pauses or calls start again.
 * Listener onPlay and onPause follow each change. Detaching removes both pending runnables and
 * stops playback.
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

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import app.util.FileUtils;
import listener.VideoViewExtListener;
import model.VideoItem;
import util.Logger;

/**
 * The preview of VideoConverter: one VideoItem with play/pause and seek. Once it is first attached
 * it tells its listener onPrepared, and the screen answers with setVideoItem.
 */
public class VideoViewConverter extends RelativeLayout {
    /**
     * Controls hide after this many ms; the progress refresh period is PROGRESS_DELAY ms.
     */
    private static final int HIDE_DELAY = 3000;
    private static final int PROGRESS_DELAY = 500;

    private VideoView videoView;
    private View controlsView;
    private ImageView playView;
    private SeekBar seekBar;
    private TextView currentView, durationView;
    private VideoViewExtListener listener;
    /**
     * Makes onPrepared fire once per view, even if the view is detached and attached again.
     */
    private boolean readyFired = false;

    /**
     * Hides only while playing, so a paused or finished preview keeps its play button on screen.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying()) controlsView.setVisibility(GONE);
        }
    };

    /**
     * Reschedules itself every 500 ms while playing and stops after the first run that finds
     * playback stopped. Times are shown in whole seconds, e.g. 65400 ms is formatted as 65 s.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            currentView.setText(FileUtils.formatDuration(videoView.getCurrentPosition() / 1000));
            if (videoView.isPlaying()) postDelayed(this, PROGRESS_DELAY);
        }
    };

    public VideoViewConverter(Context context, AttributeSet attrs) {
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
        // Only the preview's own controls: no back, floating window or full screen here.
        findViewById(R.id.view_video_ext_ivBack).setVisibility(GONE);
        findViewById(R.id.view_video_ext_ivMinimize).setVisibility(GONE);
        findViewById(R.id.view_video_ext_ivFullScreen).setVisibility(GONE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Replaces the item's stored duration with the player's own once the media is
                // prepared.
                seekBar.setMax(videoView.getDuration());
                durationView.setText(FileUtils.formatDuration(videoView.getDuration() / 1000));
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished clip shows the play icon and the controls and is reported as a pause.
                playView.setImageResource(android.R.drawable.ic_media_play);
                controlsView.setVisibility(VISIBLE);
                if (listener != null) listener.onPause();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.error("video preview error " + what + "/" + extra);
                playView.setImageResource(android.R.drawable.ic_media_play);
                // True marks the error as handled, so VideoView does not show its own dialog or
                // call onCompletion.
                return true;
            }
        });
        playView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playView.setImageResource(android.R.drawable.ic_media_play);
                    if (listener != null) listener.onPause();
                } else {
                    start();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags seek. setProgress from the progress loop also calls this and must not
                // seek back.
                if (fromUser) {
                    videoView.seekTo(progress);
                    currentView.setText(FileUtils.formatDuration(progress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // No hide while the thumb is held; on release the 3 s hide is armed again.
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                removeCallbacks(hideRunnable);
                postDelayed(hideRunnable, HIDE_DELAY);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!readyFired) {
            readyFired = true;
            // Posted, so it runs after the attach pass and reads listener only then; a listener
            // set just after attaching still gets the call.
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onPrepared();
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending runnables are removed so they do not touch the stopped player.
        removeCallbacks(progressRunnable);
        removeCallbacks(hideRunnable);
        videoView.stopPlayback();
        super.onDetachedFromWindow();
    }

    public void setVideoViewExtListener(VideoViewExtListener listener) {
        this.listener = listener;
    }

    /** Loads and plays the item: its content uri, or its path when the uri did not travel. */
    public void setVideoItem(VideoItem item) {
        // The uri is preferred; the path is used only when getUri is null.
        if (item.getUri() != null) {
            videoView.setVideoURI(item.getUri());
        } else {
            videoView.setVideoPath(item.getPath());
        }
        // The seek range is in ms from the item until onPrepared replaces it; the text takes whole
        // seconds.
        seekBar.setMax((int) item.getDuration());
        seekBar.setProgress(0);
        currentView.setText(FileUtils.formatDuration(0));
        durationView.setText(FileUtils.formatDuration((int) (item.getDuration() / 1000)));
        start();
    }

    /** Shows the controls when hidden and hides them when shown; shown ones hide after 3 s on autoHide. */
    public void toggleControls(boolean autoHide) {
        // A pending hide is dropped first, so a hide armed earlier cannot cut a new showing short.
        // Without autoHide, the controls stay until toggled.
        removeCallbacks(hideRunnable);
        if (controlsView.getVisibility() == VISIBLE) {
            controlsView.setVisibility(GONE);
        } else {
            controlsView.setVisibility(VISIBLE);
            if (autoHide) postDelayed(hideRunnable, HIDE_DELAY);
        }
    }

    private void start() {
        videoView.start();
        playView.setImageResource(android.R.drawable.ic_media_pause);
        // Removing first keeps a single progress loop; the first update comes 500 ms after start.
        removeCallbacks(progressRunnable);
        postDelayed(progressRunnable, PROGRESS_DELAY);
        if (listener != null) listener.onPlay();
    }
}
