/*
 * Draws the home-screen player from the app's current audio and from the playback and shuffle
 * state, and turns taps on its four buttons into broadcasts back to itself. onUpdate builds one
 * RemoteViews for all widget ids and binds each button to a PendingIntent that carries one of the
 * four actions. onReceive maps those actions onto PlaybackControl, saves the shuffle choice, and
 * then redraws every widget through App.updateWidgets.
 */
package com.ixvodex.media.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixvodex.media.media.AudioData;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.greenrobot.eventbus.EventBus;

import common.ActionEvent;
import data.AppSettings;
import playback.PlaybackControl;

/**
 * The home-screen player: the current song's title and artist, and shuffle, previous, play/pause
 * and next buttons that drive the playback service. App.updateWidgets() redraws it.
 */
public class PlayerWidget extends AppWidgetProvider {
    /**
     * Only this receiver gets these actions, because command addresses its intents to this class
     * by name. The actions also keep the four PendingIntents apart, since all four use request
     * code 0.
     */
    private static final String ACTION_PREVIOUS = "com.ixvodex.media.widget.previous";
    private static final String ACTION_PLAY_PAUSE = "com.ixvodex.media.widget.play_pause";
    private static final String ACTION_NEXT = "com.ixvodex.media.widget.next";
    private static final String ACTION_SHUFFLE = "com.ixvodex.media.widget.shuffle";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_player);
        // The playback service sets currentAudio each time a track starts, so the widget keeps
        // showing the last started track while paused.
        AudioData audio = App.getInstance().currentAudio;
        // Nothing has played yet: the widget shows the app's name.
        views.setTextViewText(R.id.app_widget_player_tvName, audio != null ? audio.getDisplayName() : context.getString(R.string.app_name));
        views.setTextViewText(R.id.app_widget_player_tvArtist, audio != null ? audio.getArtist() : "");
        views.setImageViewResource(R.id.app_widget_player_ivPlayPause,
                PlaybackControl.isPlaying() ? R.drawable.ext_ic_media_pause_v3 : R.drawable.ext_ic_media_play_v3);
        // Any nonzero shuffleMode counts as on, which is the same test the service uses.
        views.setImageViewResource(R.id.app_widget_player_ivShuffle, AppSettings.getInstance(null).shuffleMode != 0
                ? R.drawable.ext_ic_media_play_random : R.drawable.ext_ic_media_play_normal);
        views.setOnClickPendingIntent(R.id.app_widget_player_ivPrev, command(context, ACTION_PREVIOUS));
        views.setOnClickPendingIntent(R.id.app_widget_player_ivPlayPause, command(context, ACTION_PLAY_PAUSE));
        views.setOnClickPendingIntent(R.id.app_widget_player_ivNext, command(context, ACTION_NEXT));
        views.setOnClickPendingIntent(R.id.app_widget_player_ivShuffle, command(context, ACTION_SHUFFLE));
        // One set of views serves every id in the array, so all copies of the widget look the
        // same.
        manager.updateAppWidget(ids, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass still handles the system's widget broadcasts, such as the update that
        // leads to onUpdate. Those actions fall through the chain below to the plain return.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_PREVIOUS.equals(action)) {
            PlaybackControl.previous(context);
        } else if (ACTION_PLAY_PAUSE.equals(action)) {
            // Play or pause is chosen from the state at the moment of the tap, not from the icon
            // the widget last drew.
            if (PlaybackControl.isPlaying()) {
                PlaybackControl.pause(context);
            } else {
                PlaybackControl.play(context);
            }
        } else if (ACTION_NEXT.equals(action)) {
            PlaybackControl.next(context);
        } else if (ACTION_SHUFFLE.equals(action)) {
            // As the player's shuffle button: on and off land on 1 and 0, in the service and saved.
            AppSettings settings = AppSettings.getInstance(null);
            int mode = settings.shuffleMode != 0 ? 0 : 1;
            PlaybackControl.setShuffleMode(context, mode);
            settings.setShuffleMode(mode);
            EventBus.getDefault().post(new ActionEvent("action_change_shuffle_widget"));
        } else {
            // No redraw is needed for other actions, because the superclass has already handled
            // them.
            return;
        }
        // Redrawing after each command moves the play/pause and shuffle icons to the new state.
        App.getInstance().updateWidgets();
    }

    private static PendingIntent command(Context context, String action) {
        Intent intent = new Intent(context, PlayerWidget.class).setAction(action);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent per action across redraws.
        // FLAG_IMMUTABLE stops the sender from filling in the intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
