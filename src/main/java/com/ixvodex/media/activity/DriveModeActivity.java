/*
 * Shows a large-control playback screen: title, artist, a progress ring around play/pause, and
 * previous, next, favorite and repeat buttons, all tinted with the accent colour. Button clicks go
 * to the static PlaybackControl calls, and the screen reads its state back from PlaybackControl,
 * DataHolderNew's id map and the playlist database. A main-thread Handler started in onPostCreate
 * polls the playback position until onDestroy. Local play and pause broadcasts received between
 * onStart and onStop update the play icon and track text. onResume repaints everything to cover
 * changes made while the screen was not visible.
 */
package com.ixvodex.media.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.view.HomeBottomBarCenter;

import base.BaseActivity;

import java.util.Arrays;

import playback.PlaybackControl;

import data.AppSettings;
import data.Playlist;

import util.AlbumArtUtil;

public class DriveModeActivity extends BaseActivity {

    private TextViewExt titleView;
    private TextViewExt artistView;
    private ImageView prevButton;
    private HomeBottomBarCenter playButton;
    private ImageView nextButton;
    private ImageView favoriteButton;
    private ImageView repeatButton;
    /**
     * Shared repeat setting; its repeatMode picks the first icon and is the state the repeat
     * button cycles through.
     */
    private AppSettings repeatSettings;
    private App app;
    /**
     * Created in onPostCreate and set to null in onDestroy; being null is the stop signal for
     * progressUpdater.
     */
    private Handler progressHandler;
    /**
     * Runs every 1000 ms for as long as progressHandler is non-null. Errors from the playback
     * query are swallowed so one bad read does not stop the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                // Position and duration are read on every tick, so a track change shows on the
                // ring within a second without needing any broadcast.
                playButton.setProgress(PlaybackControl.getPosition(), PlaybackControl.getDuration());
            } catch (Exception e) {

            }
            // onDestroy nulls progressHandler, so this check is what ends the loop. A run already
            // in progress will not post itself again.
            if (progressHandler != null) {
                progressHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public View getActionBarView() {
        return findViewById(R.id.activity_drive_mode_actionbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_mode);
        favoriteButton = (ImageView) findViewById(R.id.activity_drive_mode_ivFavorite);
        repeatButton = (ImageView) findViewById(R.id.activity_drive_mode_ivRepeat);
        titleView = (TextViewExt) findViewById(R.id.activity_drive_mode_tvTitle);
        artistView = (TextViewExt) findViewById(R.id.activity_drive_mode_tvArtist);
        prevButton = (ImageView) findViewById(R.id.activity_drive_mode_ivPrev);
        playButton = (HomeBottomBarCenter) findViewById(R.id.activity_drive_mode_ivPlay);
        nextButton = (ImageView) findViewById(R.id.activity_drive_mode_ivNext);
        // One accent colour goes to the text and, through SRC_IN, to every icon; SRC_IN keeps each
        // icon's shape and replaces its colours, which is why the favorite button clears this
        // filter to show its selected drawable.
        int color = ContextCompat.getColor(this, R.color.colorAccent);
        titleView.setTextColor(color);
        artistView.setTextColor(color);
        prevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        nextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        favoriteButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        app = application;
        // repeatSettings is loaded once here; app supplies the database that the favorite handler,
        // onResume and playReceiver query later.
        repeatSettings = AppSettings.getInstance(app.database.settingDao());

        findViewById(R.id.activity_drive_mode_actionbar_ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Opens the playing list screen on top of this one; this activity stays in the back stack.
        findViewById(R.id.activity_drive_mode_actionbar_ivPlaying).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, PlayingListActicity.class);
                startActivity(i);
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The current song is looked up by the id playback reports; any failure in
                    // this handler, including a missing entry, is swallowed by the catch below.
                    AudioData item = DataHolderNew.listMusicById.get(PlaybackControl.getCurrentId());
                    // favorite ids are stored as one "¥¥"-separated string
                    String favorite = app.database.playlistDao().getFavoriteIds();
                    // An empty id string means there are no favorites yet, so the song is added
                    // without a membership test.
                    if (TextUtils.isEmpty(favorite)) {
                        // The favorite playlist is found by comparing names with the localized
                        // favorite name, and the loop stops at the first match.
                        for (Playlist playlist : Playlist.getAll(app.database.playlistDao(), activity)) {
                            if (playlist.getName().equals(activity.getString(R.string.playlist_name_favorite))) {
                                playlist.addSong(item.getId());
                                break;
                            }
                        }
                        Toast.makeText(activity, activity.getString(R.string.list_audio_library_popup_love_msg), Toast.LENGTH_SHORT).show();
                        // The selected state drops the tint so the drawable shows its own colours;
                        // the unselected state below restores the accent tint.
                        favoriteButton.setImageResource(R.drawable.drive_mode_favorite_selected);
                        favoriteButton.clearColorFilter();

                    } else {
                        // Membership is an exact string match on the split parts: with "12¥¥40"
                        // and id 40 the parts are "12" and "40", so the song is removed; with id 4
                        // nothing matches and it is added.
                        boolean isFav = Arrays.asList(favorite.split("¥¥")).contains(item.getId() + "");
                        if (isFav) {
                            for (Playlist playlist : Playlist.getAll(app.database.playlistDao(), activity)) {
                                if (playlist.getName().equals(activity.getString(R.string.playlist_name_favorite))) {
                                    playlist.removeSong(item.getId());
                                    break;
                                }
                            }
                            Toast.makeText(activity, activity.getString(R.string.list_audio_library_popup_love_msg_remove), Toast.LENGTH_SHORT).show();
                            favoriteButton.setImageResource(R.drawable.drive_mode_favorite_unselect);
                            favoriteButton.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                        } else {
                            for (Playlist playlist : Playlist.getAll(app.database.playlistDao(), activity)) {
                                if (playlist.getName().equals(activity.getString(R.string.playlist_name_favorite))) {
                                    playlist.addSong(item.getId());
                                    break;
                                }
                            }
                            Toast.makeText(activity, activity.getString(R.string.list_audio_library_popup_love_msg), Toast.LENGTH_SHORT).show();
                            favoriteButton.setImageResource(R.drawable.drive_mode_favorite_selected);
                            favoriteButton.clearColorFilter();
                        }

                    }
                } catch (Exception e) {

                }
            }
        });

        // repeat mode: 1 = repeat one, 2 = repeat all, anything else = no repeat
        switch (repeatSettings.repeatMode) {
            case 1:
                repeatButton.setImageResource(R.drawable.drive_mode_repeate_one);
                break;
            case 2:
                repeatButton.setImageResource(R.drawable.drive_mode_repeate_all);
                break;
            default:
                repeatButton.setImageResource(R.drawable.drive_mode_repeate_none);
                break;
        }
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each click moves 1 → 2 → 0 → 1, and any other stored value goes to 1; the
                    // icon, the live player and the stored setting are updated together, and the
                    // next click reads repeatMode again to choose the following step.
                    switch (repeatSettings.repeatMode) {
                        case 1:
                            repeatButton.setImageResource(R.drawable.drive_mode_repeate_all);
                            PlaybackControl.setRepeatMode(DriveModeActivity.this, 2);
                            repeatSettings.setRepeatMode(2);
                            break;
                        case 2:
                            repeatButton.setImageResource(R.drawable.drive_mode_repeate_none);
                            PlaybackControl.setRepeatMode(DriveModeActivity.this, 0);
                            repeatSettings.setRepeatMode(0);
                            break;
                        default:
                            repeatButton.setImageResource(R.drawable.drive_mode_repeate_one);
                            PlaybackControl.setRepeatMode(DriveModeActivity.this, 1);
                            repeatSettings.setRepeatMode(1);
                            break;
                    }
                } catch (Exception e) {

                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous and next are only issued when isClickAllowed() returns true. Play/pause has
                // no such check.
                if (AlbumArtUtil.isClickAllowed()) {
                    PlaybackControl.previous(DriveModeActivity.this);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AlbumArtUtil.isClickAllowed()) {
                    PlaybackControl.next(DriveModeActivity.this);
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is not changed here; playReceiver and pauseReceiver switch it when the
                // matching broadcast arrives.
                if (PlaybackControl.isPlaying()) {
                    PlaybackControl.pause(DriveModeActivity.this);
                } else {
                    PlaybackControl.play(DriveModeActivity.this);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all callbacks drops a pending tick, and setting the handler to null stops a
        // tick that is already running from posting itself again.
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Started after onCreate has bound playButton; the first update is posted at once, and
        // later ones follow every second.
        progressHandler = new Handler(Looper.getMainLooper());
        progressHandler.post(progressUpdater);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The screen is refreshed only when the playback service instance exists; otherwise
            // the views keep what they last showed or their layout defaults.
            if (MediaPlaybackService.instance != null) {
                AudioData item = DataHolderNew.listMusicById.get(PlaybackControl.getCurrentId());
                String favorite = app.database.playlistDao().getFavoriteIds();
                // Same favorite test as the click handler, but it only reads: it picks the
                // drawable and tint and changes no playlist.
                if (TextUtils.isEmpty(favorite)) {
                    favoriteButton.setImageResource(R.drawable.drive_mode_favorite_unselect);
                    favoriteButton.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                } else {
                    boolean isFav = Arrays.asList(favorite.split("¥¥")).contains(item.getId() + "");
                    if (isFav) {
                        favoriteButton.setImageResource(R.drawable.drive_mode_favorite_selected);
                        favoriteButton.clearColorFilter();
                    } else {
                        favoriteButton.setImageResource(R.drawable.drive_mode_favorite_unselect);
                        favoriteButton.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                    }
                }
                titleView.setText(item.getDisplayName());
                artistView.setText(item.getArtist());
                // The play icon is set from the live playing state here because broadcasts are not
                // received while the activity is stopped.
                if (PlaybackControl.isPlaying()) {
                    playButton.setCenterImage(R.drawable.drive_mode_ic_pause);
                } else {
                    playButton.setCenterImage(R.drawable.drive_mode_ic_play);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers are registered only between onStart and onStop, and on the local broadcast
        // manager, so only in-process broadcasts sent through it reach them.
        LocalBroadcastManager.getInstance(activity).registerReceiver(playReceiver, new IntentFilter("com.android.music.musicservicecommand.play"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(pauseReceiver, new IntentFilter("com.android.music.musicservicecommand.pause"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Unregistering mirrors onStart so that no receiver touches the views after the screen
            // stops.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(playReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(pauseReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Handles the play broadcast: refreshes the favorite state and track text for the song that is
     * now current, then shows the pause icon because playback has started.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AudioData item = DataHolderNew.listMusicById.get(PlaybackControl.getCurrentId());
                String favorite = app.database.playlistDao().getFavoriteIds();
                if (TextUtils.isEmpty(favorite)) {
                    favoriteButton.setImageResource(R.drawable.drive_mode_favorite_unselect);
                    favoriteButton.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                } else {
                    // Recomputed on each play broadcast because the current song may have changed
                    // since the last refresh, for example after next.
                    boolean isFav = Arrays.asList(favorite.split("¥¥")).contains(item.getId() + "");
                    if (isFav) {
                        favoriteButton.setImageResource(R.drawable.drive_mode_favorite_selected);
                        favoriteButton.clearColorFilter();
                    } else {
                        favoriteButton.setImageResource(R.drawable.drive_mode_favorite_unselect);
                        favoriteButton.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                    }
                }
                titleView.setText(item.getDisplayName());
                artistView.setText(item.getArtist());
                if (playButton != null) {
                    playButton.setCenterImage(R.drawable.drive_mode_ic_pause);
                }
            } catch (Exception e) {

            }

        }
    };
    /**
     * Handles the pause broadcast by switching only the centre icon back to play; track text and
     * favorite state stay as they are.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playButton != null) {
                playButton.setCenterImage(R.drawable.drive_mode_ic_play);
            }
        }
    };
}
