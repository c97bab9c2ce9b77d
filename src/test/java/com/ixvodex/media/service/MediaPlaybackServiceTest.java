/*
 * Robolectric tests for the playback service, driven through its public methods and main-looper
 * time. setUp fills the shared id map with four playable songs and one with no media info,
 * registers a local receiver that records PLAY, PAUSE, NEXT and PREVIOUS broadcasts in order, and
 * creates the service. tearDown destroys it. Track ends come from advancing the looper by the time
 * left in the track, so repeat, shuffle, sleep-timer and history behaviour are all checked in
 * virtual time.
 */
package com.ixvodex.media.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.queue.QueueItem;
import data.AppSettings;
import data.AudioRating;
import playback.PlaybackControl;
import settings.BackgroundSettings;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    /**
     * Default queue ids. Song 9 lies outside them and has no media info, and id 42 is never added
     * to the map.
     */
    private static final long[] IDS = {1, 2, 3, 4};
    private static final String PLAY = MediaPlaybackService.ACTION_PLAY;
    private static final String PAUSE = MediaPlaybackService.ACTION_PAUSE;
    private static final String NEXT = MediaPlaybackService.ACTION_NEXT;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order. Local broadcasts are delivered on the looper, so tests idle before
     * reading the list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<MediaPlaybackService> controller;
    private MediaPlaybackService service;

    @Before
    public void setUp() {
        // The id map is static and shared across tests, so songs left by earlier tests are cleared
        // first.
        DataHolderNew.listMusicById.clear();
        for (long id : IDS) {
            addSong(id, true);
        }
        // In the library, but its file is gone
        addSong(9, false);
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(PLAY, PAUSE, NEXT, MediaPlaybackService.ACTION_PREVIOUS)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Adds a song keyed by its id, with a path and content uri built from that id. Only playable
     * songs get player info, so id 9 has nothing the player shadow can play.
     */
    private static void addSong(long id, boolean playable) {
        String path = "/sdcard/Music/song" + id + ".mp3";
        DataHolderNew.listMusicById.put(id, new AudioData(id, "Song " + id, "Artist", "Album", "",
                "content://media/external/audio/media/" + id, path, 10000, 1000, 0, "audio/mpeg"));
        if (playable) {
            // Registers a 10000 ms duration with no preparation delay for this path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void finishTrack() {
        // Idles exactly the time left in the current track. After a seek to 4000 in a 10000 ms
        // song it idles 6000 ms, which reaches the track's end.
        idle(service.duration() - service.position());
    }

    @Test
    public void queuePlaysInOrderFromTheGivenIndexAndMovesKeepTheCurrentTrack() {
        // Opening at index 1 plays song 2.
        service.open(IDS, 1);
        assertEquals(2, service.getAudioId());
        assertTrue(service.isPlaying());
        service.next();
        assertEquals(3, service.getAudioId());
        service.playAt(0);
        assertEquals(1, service.getAudioId());

        // Moving index 0 to 2 turns [1,2,3,4] into [2,3,1,4]. The position follows the playing
        // song 1 to index 2.
        service.moveQueueItem(0, 2);
        assertArrayEquals(new long[]{2, 3, 1, 4}, service.getQueue());
        assertEquals(2, service.getQueuePosition());
        idle(0);
        // idle(0) delivers the pending local broadcasts before the recorded order is compared.
        assertEquals(Arrays.asList(PLAY, NEXT, PLAY, PLAY), broadcasts);
    }

    @Test
    public void endOfQueueStopsRepeatsOrWrapsByRepeatModeAndSkipsWrap() {
        // Opening at index 3 starts the last song. Repeat mode 0 stops at its end, mode 1 replays
        // song 4, and mode 2 wraps to song 1.
        service.open(IDS, 3);
        service.setRepeatMode(0);
        finishTrack();
        assertFalse(service.isPlaying());
        assertEquals(4, service.getAudioId());

        service.setRepeatMode(1);
        service.play();
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(4, service.getAudioId());

        service.setRepeatMode(2);
        finishTrack();
        assertEquals(1, service.getAudioId());

        // From the first song, previous wraps back to song 4 and next wraps forward to song 1.
        service.previous();
        assertEquals(4, service.getAudioId());
        service.next();
        assertEquals(1, service.getAudioId());
    }

    @Test
    public void shufflePlaysEverySongOnceThenStops() {
        // Shuffle is set before open, yet index 2 still selects song 3 to play first. Each later
        // song must be new to the set, and the completion after all four stops playback.
        service.setShuffleMode(1);
        service.open(IDS, 2);
        assertEquals(3, service.getAudioId());
        Set<Long> played = new HashSet<>();
        played.add(service.getAudioId());
        for (int i = 1; i < IDS.length; i++) {
            finishTrack();
            assertTrue(played.add(service.getAudioId()));
        }
        assertEquals(4, played.size());
        finishTrack();
        assertFalse(service.isPlaying());
    }

    @Test
    public void resumeAndReopenKeepTheTrackAndItsPosition() {
        service.open(IDS, 2);
        // The seek is applied before pausing. Because time may pass, the resumed position is only
        // required to be at least 4000.
        service.seek(4000);
        idle(0);
        service.pause();
        assertFalse(service.isPlaying());
        service.play();
        assertEquals(3, service.getAudioId());
        assertTrue(service.position() >= 4000);

        // The queue is replaced around the playing track: it goes on where it was
        service.open(new long[]{3, 4}, 0);
        assertArrayEquals(new long[]{3, 4}, service.getQueue());
        assertTrue(service.position() >= 4000);
    }

    @Test
    public void commandWithoutServiceStartsItAndIsApplied() {
        // The service is destroyed so that `playAll` has no running service and must start one.
        // The rebuilt service receives that intent through onStartCommand and applies it.
        controller.destroy();
        PlaybackControl.playAll(app, IDS, 2);
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(MediaPlaybackService.class, started).create().startCommand(0, 1);

        assertEquals(3, PlaybackControl.getCurrentId());
        assertTrue(PlaybackControl.isPlaying());
    }

    @Test
    public void missingFileIsSkippedAndAQueueOfNoneStopsAndTells() {
        // Song 9 has no playable media, so open skips it and plays song 2.
        service.open(new long[]{9, 2}, 0);
        assertEquals(2, service.getAudioId());
        assertTrue(service.isPlaying());

        // 42 is not in the library at all
        service.open(new long[]{9, 42}, 0);
        // With no playable song in the queue, playback stops, the unplayable-error toast appears
        // and PAUSE is the last broadcast.
        assertFalse(service.isPlaying());
        assertEquals(app.getString(com.musicplayer.acousticmusic.musicplayeracoustic.R.string.playback_error_unplayable),
                ShadowToast.getTextOfLatestToast());
        idle(0);
        assertEquals(PAUSE, broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void sleepTimerPausesAtOnceOrAfterTheLastSong() {
        BackgroundSettings timer = BackgroundSettings.getInstance();
        service.open(IDS, 0);
        // A sleep end already in the past pauses playback within a second when last-song mode is
        // off, and resets the end time to 0.
        timer.setLastSongTimer(false);
        timer.setSleepTimerEnd(System.currentTimeMillis() - 1);
        idle(1000);
        assertFalse(service.isPlaying());
        assertEquals(0, timer.getSleepTimerEnd());

        // With last-song mode on, playback continues until the current track ends. The queue does
        // not advance, so song 1 stays current and the timer is cleared.
        timer.setLastSongTimer(true);
        timer.setSleepTimerEnd(System.currentTimeMillis() - 1);
        service.play();
        idle(1000);
        assertTrue(service.isPlaying());
        finishTrack();
        assertFalse(service.isPlaying());
        assertEquals(1, service.getAudioId());
        assertEquals(0, timer.getSleepTimerEnd());
    }

    @Test
    public void eachTrackStartRecordsTheSongHistoryPlayCountAndLastId() {
        App application = App.getInstance();
        // Open, next and previous start songs 1, 2 and 1. That gives three history rows with song
        // 1 first, two plays counted for song 1, and song 1 as the saved last id.
        service.open(IDS, 0);
        service.next();
        service.previous();

        assertEquals(1, application.currentAudio.getId());
        assertEquals(1, AppSettings.getInstance(null).lastAudioId);
        List<QueueItem> history = application.database.historyDao().getAll();
        assertEquals(3, history.size());
        assertEquals(1, history.get(0).getAudioData().getId());
        int playCount = 0;
        for (AudioRating rating : application.database.ratingDao().getAll()) {
            if (rating.getAudioId() == 1) {
                playCount = rating.getPlayCount();
            }
        }
        assertEquals(2, playCount);
    }

    @Test
    public void unpluggedHeadsetPausesOnlyWhenTheSettingIsOn() {
        service.open(IDS, 0);
        AppSettings.getInstance(null).setHeadsetEnabled(false);
        // The noisy intent goes through the app's global broadcast rather than the local manager.
        // The service pauses on it only when the headset setting is on.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPlaying());

        AppSettings.getInstance(null).setHeadsetEnabled(true);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertFalse(service.isPlaying());
    }
}
