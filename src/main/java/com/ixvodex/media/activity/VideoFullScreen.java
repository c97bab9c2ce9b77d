/*
 * Plays a video full screen, resuming at a position and time passed in the intent. On back it
 * either returns the current position to the caller or hands playback over to OverlayService.
 * onCreate reads the isOverlay flag and, once the player is prepared, seeks after a short delay.
 * onBackPressed picks between setResult and startOverlay, onPause pauses the player, and onDestroy
 * releases it.
 */
package com.ixvodex.media.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.service.OverlayService;
import com.ixvodex.media.view.VideoViewExt;

import util.Logger;

import base.BaseActivity;

import listener.VideoViewExtListener;

public class VideoFullScreen extends BaseActivity {
    private VideoViewExt videoView;
    private boolean isOverlay = false;

    /**
     * Returns true when back may proceed, either because there is no player or because the overlay
     * service was started with the "position" and "current" extras. On API 23 and later without
     * overlay permission it opens RequestDrawPermission and returns false, so that back press is
     * swallowed. Orientation is forced to portrait before the service starts.
     */
    private boolean startOverlay() {
        if(videoView == null) return true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(Settings.canDrawOverlays(context)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Logger.debug("start service overlay");
                Intent intent = new Intent(context, OverlayService.class);
                intent.putExtra("position", videoView.getPosition());
                intent.putExtra("current", videoView.getCurrentPosition());
                startService(intent);
                return true;
            } else {
                startActivity(new Intent(context, RequestDrawPermission.class));
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Logger.debug("start service overlay");
            Intent intent = new Intent(context, OverlayService.class);
            intent.putExtra("position", videoView.getPosition());
            intent.putExtra("current", videoView.getCurrentPosition());
            startService(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if(isOverlay) {
            if(!startOverlay()) return;
        } else {
            if(videoView != null) {
                // Outside overlay mode the caller receives RESULT_OK with the position and current
                // time; if the player was already released, no result is set.
                Intent intent = new Intent();
                intent.putExtra("position", videoView.getPosition());
                intent.putExtra("current", videoView.getCurrentPosition());
                setResult(RESULT_OK, intent);
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_full_screen);

        try {
            // Absent extras make this throw, which is ignored, so isOverlay stays false.
            isOverlay = getIntent().getExtras().getBoolean("isOverlay", false);
        } catch (Exception ignored) {
        }

        videoView = findViewById(R.id.activity_video_full_screen_vvExt);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.showControls(true);
            }
        });
        videoView.setVideoViewExtListener(new VideoViewExtListener() {
            @Override
            public void onPlay() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onPrepared() {
                try {
                    // The seek runs 400 ms after the prepare callback. Exceptions from reading the
                    // extras or from playAt are swallowed, and in that case no seek happens.
                    videoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                videoView.playAt(getIntent().getExtras().getInt("position"), getIntent().getExtras().getInt("current"));
                            } catch (Exception ignored) {
                            }
                        }
                    }, 400);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onBack() {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(videoView != null) {
            // Nulling the field after release makes onPause, onBackPressed and startOverlay skip
            // the player from then on.
            videoView.release();
            videoView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(videoView != null) {
            videoView.pause();
        }
    }
}
