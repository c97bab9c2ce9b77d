/*
 * Shows a video item in a small window that floats over other apps, using the item position and
 * start time that the starting intent carries. The first start builds the window, and the view's
 * onPrepared callback then begins playback. Later starts switch the existing view to the new item.
 * The full-screen and back callbacks both end in close, which releases the view, removes the
 * window and stops the service.
 */
package com.ixvodex.media.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.ixvodex.media.activity.VideoFullScreen;
import com.ixvodex.media.view.VideoViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import helper.AppHelper;
import listener.VideoViewExtListener;
import util.Logger;

/**
 * The floating video window. It is started with "position" (index in App.getItems()) and
 * "current" (ms) and plays that item in a VideoViewExt over other apps. Its full-screen button
 * hands playback to VideoFullScreen; its back button closes the window.
 */
public class OverlayService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static OverlayService instance;

    private WindowManager windowManager;
    private VideoViewExt videoView;
    /**
     * position and current keep the last values received. A null intent leaves them unchanged, and
     * a missing extra resets them to 0.
     */
    private int position = 0;
    private int current = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            position = intent.getIntExtra("position", 0);
            current = intent.getIntExtra("current", 0);
        }
        if (videoView == null) {
            // The new view calls onPrepared once it is in the window and plays from there.
            showWindow();
        } else {
            // The window already exists, so the new item and time play in the same view.
            videoView.playAt(position, current);
        }
        return START_NOT_STICKY;
    }

    private void showWindow() {
        videoView = new VideoViewExt(this, null);
        // The background is opaque black, so letterboxed video doesn't show the app behind it.
        videoView.setBackgroundColor(0xFF000000);
        // A window has no screen to minimize to.
        videoView.findViewById(R.id.view_video_ext_ivMinimize).setVisibility(View.GONE);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the video shows its controls.
                videoView.showControls(true);
            }
        });
        videoView.setVideoViewExtListener(new VideoViewExtListener() {
            @Override
            public void onPrepared() {
                videoView.playAt(position, current);
            }

            @Override
            public void onFullScreen() {
                Intent intent = new Intent(OverlayService.this, VideoFullScreen.class);
                // The current item and playback time are handed over, so full screen goes on where
                // the window was. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a
                // service.
                intent.putExtra("position", videoView.getPosition());
                intent.putExtra("current", videoView.getCurrentPosition());
                intent.putExtra("isOverlay", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // The window closes after the activity is started, so only one of the two keeps
                // playing.
                close();
            }

            @Override
            public void onBack() {
                close();
            }
        });

        // The window is two thirds of the screen width at a 16:9 ratio. For example, a width of
        // 1080 gives 720 by 405.
        int width = AppHelper.screenWidth * 2 / 3;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width, width * 9 / 16,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // The window is anchored to the top-left corner of the screen.
        params.gravity = Gravity.TOP | Gravity.START;
        try {
            windowManager.addView(videoView, params);
        } catch (Exception e) {
            // No permission to draw over other apps.
            Logger.error("overlay window: " + e.getMessage());
            // Clearing the view here means close and onDestroy don't try to remove a window that
            // was never added.
            videoView = null;
            stopSelf();
        }
    }

    /** Removes the window and stops the service. */
    public void close() {
        if (videoView != null) {
            // The player is released before the view leaves the window. A failed removal is only
            // logged, and the service still stops.
            videoView.release();
            try {
                windowManager.removeView(videoView);
            } catch (Exception e) {
                Logger.error("overlay close: " + e.getMessage());
            }
            videoView = null;
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // After close has run, videoView is null and this does nothing. It tears the window down
        // only when the service is destroyed some other way.
        if (videoView != null) close();
        instance = null;
        super.onDestroy();
    }
}
