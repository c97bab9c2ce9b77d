/*
 * Plays videos from the application's shared item list in a 16:9 player above a list of the same
 * items. Playback is described by an index into that list ("position") plus a playback offset
 * ("current"). That pair is handed to a full-screen activity or an overlay service, and restored
 * when full screen returns or the player becomes prepared. Item deletion from the action dialog
 * removes the item from the shared list and refreshes the adapter. Event-bus messages fade a popup
 * backdrop in and out.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.service.OverlayService;
import com.ixvodex.media.view.VideoViewExt;

import app.adapter.VideoClickListener;
import app.adapter.VideoListAdapter;

import listener.VideoViewExtListener;

import helper.AppHelper;

import util.Logger;

import base.BaseActivity;

import model.VideoItem;

import common.VideoActionDialog;

import common.ActionEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoActivity extends BaseActivity {

    private VideoViewExt videoView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    private View popupBackground;

    /**
     * These hold the index into application.getItems() and the offset that onPrepared and the
     * full-screen result replay through playAt. Both are 0 unless the launch extras or the
     * full-screen activity set them.
     */
    private int savedPosition = 0;
    private int savedCurrent = 0;

    /**
     * Returns false only when the draw-over-apps permission is missing on API 23 and above. In
     * that case the permission activity is opened instead of the service. A null player returns
     * true without starting anything. Otherwise the current position and offset are passed to
     * OverlayService.
     */
    private boolean startOverlayService() {
        if (videoView == null) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                Logger.debug("start service overlay");
                Intent intent = new Intent(context, OverlayService.class);
                intent.putExtra("position", videoView.getPosition());
                intent.putExtra("current", videoView.getCurrentPosition());
                startService(intent);
                return true;
            } else {
                Intent intent = new Intent(context, RequestDrawPermission.class);
                startActivity(intent);
                return false;
            }
        } else {
            Logger.debug("start service overlay");
            Intent intent = new Intent(context, OverlayService.class);
            intent.putExtra("position", videoView.getPosition());
            intent.putExtra("current", videoView.getCurrentPosition());
            startService(intent);
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2216 matches the request code used in onFullScreen. A missing key reads as 0, and the
        // index is checked against the list size before replaying.
        if (requestCode == 2216 && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.getExtras() != null) {
                    savedPosition = data.getExtras().getInt("position");
                    savedCurrent = data.getExtras().getInt("current");
                    if (application.getItems().size() > savedPosition) {
                        videoView.playAt(savedPosition, savedCurrent);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);

        popupBackground = findViewById(R.id.activity_video_bgPopup);
        videoView = findViewById(R.id.activity_video_vvExt);
        videoView.getLayoutParams().width = AppHelper.screenWidth;
        // Integer 16:9 height from the screen width; for example, a width of 1080 gives 1080 * 9 /
        // 16 = 607.
        videoView.getLayoutParams().height = AppHelper.screenWidth * 9 / 16;
        progressBar = findViewById(R.id.activity_video_pb);
        progressBar.setVisibility(View.GONE);

        TextView noVideoTextView = findViewById(R.id.activity_video_tvNoData);
        // The adapter is built on the same list object that playback indexes into, so removing an
        // item from it changes what each index refers to.
        adapter = new VideoListAdapter(context, application.getItems(), new VideoClickListener() {
            @Override
            public void onItemClick(int index) {
                videoView.playAt(index, 0);
            }

            @Override
            public void onMoreClick(VideoItem item) {
                VideoActionDialog.show(VideoActivity.this, item, recyclerView, new VideoActionDialog.DeleteCallback() {
                    @Override
                    public void onDeleted() {
                        try {
                            // Any exception from removing the item is ignored; the adapter is
                            // refreshed either way.
                            application.getItems().remove(item);
                        } catch (Exception ex) {}
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
        }, true);

        recyclerView = findViewById(R.id.activity_video_rcView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.showControls(true);
            }
        });
        videoView.setVideoViewExtListener(new VideoViewExtListener() {
            @Override
            public void onFullScreen() {
                // Full screen opens only when the current index is within the list. The result
                // comes back in onActivityResult.
                if (application.getItems().size() > videoView.getPosition()) {
                    Intent intent = new Intent(context, VideoFullScreen.class);
                    intent.putExtra("position", videoView.getPosition());
                    intent.putExtra("current", videoView.getCurrentPosition());
                    startActivityForResult(intent, 2216);
                }
            }

            @Override
            public void onReady() { }

            @Override
            public void onMinimize() {
                // The activity closes only if the overlay actually started. If the permission
                // screen was shown instead, the player stays here.
                if (startOverlayService()) {
                    onBackPressed();
                }
            }

            @Override
            public void onPrepared() {
                // Each time the player is prepared, it replays the saved pair. With nothing saved,
                // that is the first item from its start.
                if (application.getItems().size() > savedPosition) {
                    videoView.playAt(savedPosition, savedCurrent);
                }
            }
        });

        // Any running overlay is closed before this activity's player takes over.
        if (OverlayService.instance != null)
            OverlayService.instance.close();

        try {
            // Missing extras throw here and the exception is swallowed, leaving index 0. A
            // negative index is clamped to 0.
            savedPosition = getIntent().getExtras().getInt("position", 0);
            if (savedPosition < 0) savedPosition = 0;
        } catch (Exception ex) { }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released and the field cleared, so later calls such as startOverlayService
        // see null and return early.
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent actionEvent) {
        try {
            switch (actionEvent.getAction()) {
                case "action_list_file_open_popup":
                    popupBackground.animate().setDuration(400)
                            .alpha(1).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    popupBackground.setVisibility(View.VISIBLE);
                                }
                                @Override
                                public void onAnimationEnd(Animator animation) { }
                                @Override
                                public void onAnimationCancel(Animator animation) { }
                                @Override
                                public void onAnimationRepeat(Animator animation) { }
                            }).start();
                    break;
                case "action_list_file_close_popup":
                    popupBackground.animate().setDuration(400)
                            .alpha(0).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) { }
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    popupBackground.setVisibility(View.GONE);
                                }
                                @Override
                                public void onAnimationCancel(Animator animation) { }
                                @Override
                                public void onAnimationRepeat(Animator animation) { }
                            }).start();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) { }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player pauses whenever the activity leaves the foreground.
        if (videoView != null)
            videoView.pause();
    }
}
