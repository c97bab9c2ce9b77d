/*
 * Plays a queue of library ids through one MediaPlayer, either in queue order or along a shuffled
 * permutation of queue indices. Commands come in through onStartCommand or through direct calls on
 * the static instance. They all move index and then go through loadAndPlay, which calls load, then
 * onTrackStarted, then started. Track completion and player errors also advance through step,
 * following the repeat mode. queue, index, prepared and shuffleOrder are shared by all of these
 * paths, and they always run on the main thread through the listeners and the handler. Every start
 * shows the foreground notification and every stop drops foreground status.
 */
package com.ixvodex.media.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.Date;
import java.util.Random;

import data.AppSettings;
import data.AudioRating;
import settings.BackgroundSettings;
import util.Logger;

/**
 * Plays the queue of audio ids through one MediaPlayer. The screens drive it through
 * PlaybackControl and learn of each change from the four in-process broadcasts below, after
 * which they read the state back through PlaybackControl.
 */
public class MediaPlaybackService extends Service {

    // Sent without extras: playback started or resumed (once per new track as well)
    public static final String ACTION_PLAY = "com.android.music.musicservicecommand.play";
    // Sent when playback paused or stopped
    public static final String ACTION_PAUSE = "com.android.music.musicservicecommand.pause";
    // Sent after next or an automatic advance, before the play of the following track
    public static final String ACTION_NEXT = "com.android.music.musicservicecommand.next";
    // Sent after previous, before the play of the track
    public static final String ACTION_PREVIOUS = "com.android.music.musicservicecommand.previous";

    // Commands PlaybackControl starts the service with while no instance runs
    public static final String CMD_OPEN = "com.ixvodex.media.service.open";
    public static final String CMD_PLAY = "com.ixvodex.media.service.play";
    public static final String CMD_PAUSE = "com.ixvodex.media.service.pause";
    public static final String CMD_NEXT = "com.ixvodex.media.service.next";
    public static final String CMD_PREVIOUS = "com.ixvodex.media.service.previous";
    public static final String CMD_PLAY_AT = "com.ixvodex.media.service.play_at";
    public static final String CMD_MOVE = "com.ixvodex.media.service.move";
    public static final String CMD_SEEK = "com.ixvodex.media.service.seek";
    public static final String CMD_REPEAT = "com.ixvodex.media.service.repeat";
    public static final String CMD_SHUFFLE = "com.ixvodex.media.service.shuffle";
    public static final String EXTRA_IDS = "ids";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_TO = "to";
    public static final String EXTRA_MS = "ms";
    public static final String EXTRA_MODE = "mode";

    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ONE = 1;
    public static final int REPEAT_ALL = 2;

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /**
     * Set only at the end of onCreate, once the player and receiver exist, and cleared first in
     * onDestroy. A non-null value therefore always refers to a service whose player has not been
     * released.
     */
    public static MediaPlaybackService instance;

    private MediaPlayer player;
    // True while the player holds a prepared track
    private boolean prepared = false;
    /**
     * The current play queue, which open always replaces with a private copy.
     */
    private long[] queue = new long[0];
    /**
     * Stays -1 until the first open, and getAudioId returns -1 in that state. From then on, open,
     * playAt and step keep it inside the queue.
     */
    private int index = -1;
    private int repeatMode = REPEAT_NONE;
    /**
     * Loaded from the saved settings in onCreate, so the widget's and player's shuffle choice
     * carries over between runs.
     */
    private int shuffleMode = 0;
    // Queue indices in the order shuffle plays them, each once, the track it started from first
    private int[] shuffleOrder = new int[0];
    private final Random random = new Random();
    /**
     * The handler runs on the main looper, so the timer tick runs on the same thread as the player
     * listeners.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Checks the sleep timer each second while playing
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // The false argument means a last-song timer never fires here; onTrackCompleted
            // handles that case. Once playback stops, the tick does not re-post itself, and
            // started schedules it again.
            if (isPlaying() && sleepTimerExpired(false)) {
                pause();
            } else if (isPlaying()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // ACTION_AUDIO_BECOMING_NOISY arrives when output is about to fall back to the
                // speaker. Playback pauses only if the headset setting is on.
                if (AppSettings.getInstance(null).headsetEnabled) {
                    pause();
                }
            } catch (Exception e) {
                Logger.error("headset " + e.getMessage());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // This runs after a track plays to its end without error.
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.error("player error " + what + "/" + extra + " on " + getAudioId());
                // The player is reset to its idle state so that load can set a new source.
                // Returning true tells MediaPlayer the error is handled, so the completion
                // listener is not called as well.
                prepared = false;
                player.reset();
                // An error advances like a normal end: the queue wraps only under REPEAT_ALL. Past
                // the end, playback stops and the notification is removed.
                int next = step(1, repeatMode == REPEAT_ALL);
                if (next >= 0) {
                    index = next;
                    loadAndPlay();
                } else {
                    stopped(true);
                }
                return true;
            }
        });
        try {
            AppSettings settings = AppSettings.getInstance(null);
            repeatMode = settings.repeatMode;
            shuffleMode = settings.shuffleMode;
        } catch (Exception e) {
            Logger.error("playback settings " + e.getMessage());
        }
        // The receiver is unregistered in onDestroy, before the player is released.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. In either case the service keeps its
        // current state.
        String action = intent == null ? null : intent.getAction();
        if (CMD_OPEN.equals(action)) {
            // A missing ids extra comes back as null, and open then returns without changing
            // anything.
            open(intent.getLongArrayExtra(EXTRA_IDS), intent.getIntExtra(EXTRA_INDEX, 0));
        } else if (CMD_PLAY.equals(action)) {
            play();
        } else if (CMD_PAUSE.equals(action)) {
            pause();
        } else if (CMD_NEXT.equals(action)) {
            next();
        } else if (CMD_PREVIOUS.equals(action)) {
            previous();
        } else if (CMD_PLAY_AT.equals(action)) {
            playAt(intent.getIntExtra(EXTRA_INDEX, 0));
        } else if (CMD_MOVE.equals(action)) {
            moveQueueItem(intent.getIntExtra(EXTRA_INDEX, 0), intent.getIntExtra(EXTRA_TO, 0));
        } else if (CMD_SEEK.equals(action)) {
            seek(intent.getLongExtra(EXTRA_MS, 0));
        } else if (CMD_REPEAT.equals(action)) {
            setRepeatMode(intent.getIntExtra(EXTRA_MODE, REPEAT_NONE));
        } else if (CMD_SHUFFLE.equals(action)) {
            setShuffleMode(intent.getIntExtra(EXTRA_MODE, 0));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        handler.removeCallbacks(timerTick);
        unregisterReceiver(noisyReceiver);
        player.release();
        prepared = false;
        super.onDestroy();
    }

    /**
     * Replaces the queue and plays ids[position]; a position out of range starts at 0. When that
     * track is the one already loaded it goes on from where it is.
     */
    public void open(long[] ids, int position) {
        if (ids == null || ids.length == 0) {
            return;
        }
        if (position < 0 || position >= ids.length) {
            position = 0;
        }
        // This must be computed before the queue is replaced, because getAudioId reads the old
        // queue and index. For example, if id 42 is loaded at old index 3 and the new ids are [7,
        // 42] with position 1, sameTrack is true and play() resumes without reloading.
        boolean sameTrack = prepared && getAudioId() == ids[position];
        // Cloning means later changes to the caller's array cannot alter the queue.
        queue = ids.clone();
        index = position;
        // The shuffle order is rebuilt so that the new starting track is at its head.
        if (shuffleMode != 0) {
            buildShuffleOrder();
        }
        if (sameTrack) {
            play();
        } else {
            loadAndPlay();
        }
    }

    public void play() {
        // With nothing loaded, play loads queue[index] and starts it. An empty queue leaves
        // everything as it is.
        if (!prepared) {
            if (queue.length > 0) {
                loadAndPlay();
            }
            return;
        }
        // Starting only when paused avoids a second ACTION_PLAY and notification for a track that
        // is already playing. After a track completes, start() plays it again from the beginning.
        if (!player.isPlaying()) {
            player.start();
            started();
        }
    }

    public void pause() {
        // The notification stays visible while paused; only foreground status is dropped.
        if (prepared && player.isPlaying()) {
            player.pause();
            stopped(false);
        }
    }

    /** The following track in play order, wrapping from the last to the first. */
    public void next() {
        // Manual skipping always wraps, whatever repeatMode is. step returns -1 here only for an
        // empty queue.
        int next = step(1, true);
        if (next < 0) {
            return;
        }
        index = next;
        broadcast(ACTION_NEXT);
        loadAndPlay();
    }

    /** The track before in play order, wrapping from the first to the last. */
    public void previous() {
        int previous = step(-1, true);
        if (previous < 0) {
            return;
        }
        index = previous;
        broadcast(ACTION_PREVIOUS);
        loadAndPlay();
    }

    /**
     * Nothing is broadcast here except the ACTION_PLAY that loadAndPlay sends. The shuffle order
     * is kept, and playback continues from wherever this index sits in it.
     */
    public void playAt(int position) {
        if (position < 0 || position >= queue.length) {
            return;
        }
        index = position;
        loadAndPlay();
    }

    public void seek(long ms) {
        // A seek is ignored while no track is loaded. The value is cast to int because
        // MediaPlayer.seekTo takes an int.
        if (prepared) {
            player.seekTo((int) ms);
        }
    }

    /** Moves one queue entry; the current index and the shuffle order follow their tracks. */
    public void moveQueueItem(int from, int to) {
        // Equal, negative or out-of-range positions leave the queue untouched.
        if (from == to || from < 0 || to < 0 || from >= queue.length || to >= queue.length) {
            return;
        }
        long id = queue[from];
        // Example: with [a, b, c, d], moving from 1 to 3 copies c and d down to get [a, c, d, d],
        // and queue[to] = b then gives [a, c, d, b].
        if (from < to) {
            System.arraycopy(queue, from + 1, queue, from, to - from);
        } else {
            System.arraycopy(queue, to, queue, to + 1, from - to);
        }
        queue[to] = id;
        // In that example, a current index of 2 (track c) becomes 1, so the same track stays
        // current.
        index = movedIndex(index, from, to);
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = movedIndex(shuffleOrder[i], from, to);
        }
    }

    /** 0 none, 1 the current track, 2 the whole queue. */
    public void setRepeatMode(int mode) {
        // The mode is stored as given and not saved here. Only 1 and 2 are tested, so any other
        // value behaves as none. It takes effect at the next completion or error.
        repeatMode = mode;
    }

    /** 0 off, any other value on. A new order is drawn only when shuffle turns on. */
    public void setShuffleMode(int mode) {
        // Turning shuffle off keeps the old order, which step ignores while the mode is 0.
        // Changing between two nonzero values also keeps it.
        boolean turnsOn = mode != 0 && shuffleMode == 0;
        shuffleMode = mode;
        if (turnsOn) {
            buildShuffleOrder();
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /** Milliseconds, -1 when no track is loaded. */
    public long position() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, 0 when no track is loaded. */
    public long duration() {
        return prepared ? player.getDuration() : 0;
    }

    public long getAudioId() {
        // Returns -1 for an empty queue or before the first open.
        return index < 0 || index >= queue.length ? -1 : queue[index];
    }

    public int getQueuePosition() {
        return index;
    }

    public long[] getQueue() {
        // A copy is returned, so callers cannot change the queue through it.
        return queue.clone();
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    private void onTrackCompleted() {
        // A sleep timer that waits for the last song fires here, and playback stops with the
        // notification kept.
        if (sleepTimerExpired(true)) {
            stopped(false);
            return;
        }
        // REPEAT_ONE reloads the same index, and no ACTION_NEXT is sent.
        if (repeatMode == REPEAT_ONE) {
            loadAndPlay();
            return;
        }
        int next = step(1, repeatMode == REPEAT_ALL);
        if (next < 0) {
            // The end of the queue without repeat: stay on the last track, stopped
            stopped(false);
            return;
        }
        index = next;
        broadcast(ACTION_NEXT);
        loadAndPlay();
    }

    /**
     * Plays queue[index]. A track that cannot be loaded (no library entry, file gone or
     * unplayable) is skipped for the following one; when no track of the queue plays, playback
     * stops and the user is told.
     */
    private void loadAndPlay() {
        // Each failure moves one step in play order, wrapping, so at most queue.length tries test
        // every track once. For example, with three unplayable tracks, tries 0, 1 and 2 fail and
        // playback stops. An empty queue skips the loop and goes straight to the stop and the
        // message.
        for (int tries = 0; tries < queue.length; tries++) {
            if (load(queue[index])) {
                player.start();
                onTrackStarted();
                return;
            }
            index = step(1, true);
        }
        stopped(true);
        Toast.makeText(this, R.string.playback_error_unplayable, Toast.LENGTH_SHORT).show();
    }

    private boolean load(long id) {
        // prepared is cleared before anything else, so an early return leaves no track marked as
        // loaded.
        prepared = false;
        AudioData audio = DataHolderNew.listMusicById.get(id);
        if (audio == null) {
            Logger.error("no library entry for audio " + id);
            return false;
        }
        try {
            // setDataSource is accepted only in the idle state, which reset brings the player back
            // to.
            player.reset();
            try {
                player.setDataSource(this, Uri.parse(audio.getUri()));
            } catch (Exception e) {
                // The content uri is refused: the file path is tried instead
                player.reset();
                player.setDataSource(audio.getData());
            }
            // prepare is synchronous, so the main thread waits until the track is ready. The
            // caller can therefore call start right after a true result.
            player.prepare();
            prepared = true;
            return true;
        } catch (Exception e) {
            Logger.error("cannot play " + audio.getData(), e);
            player.reset();
            return false;
        }
    }

    private void onTrackStarted() {
        long id = getAudioId();
        try {
            App app = App.getInstance();
            // The widget reads currentAudio to show the title and artist.
            app.currentAudio = DataHolderNew.listMusicById.get(id);
            app.database.historyDao().insert(id, System.currentTimeMillis());
            AudioRating rating = null;
            // The ratings are scanned for this id. A new record starts with play count 1 and is
            // inserted. An existing one gets its count raised by one and its last-played time set
            // to now.
            for (AudioRating r : AudioRating.load(app.database.ratingDao())) {
                if (r.getAudioId() == id) {
                    rating = r;
                    break;
                }
            }
            if (rating == null) {
                rating = new AudioRating(id, 1, 0.0F, new Date(), "");
                rating.dao = app.database.ratingDao();
                app.database.ratingDao().insert(rating);
                AudioRating.load(null).add(rating);
            } else {
                rating.setPlayCount(rating.getPlayCount() + 1);
                rating.setLastPlayed(new Date());
                app.database.ratingDao().update(rating);
            }
            // The id is saved as the last played audio.
            AppSettings.getInstance(null).setLastAudioId(id);
        } catch (Exception e) {
            // A failure in this record keeping is only logged; started() below still runs, so
            // playback goes on.
            Logger.error("track start records " + e.getMessage());
        }
        started();
    }

    private void started() {
        broadcast(ACTION_PLAY);
        App.getInstance().updateWidgets();
        showNotification();
        // Removing the pending tick before posting keeps a single tick scheduled, even when
        // started runs once per track.
        handler.removeCallbacks(timerTick);
        handler.postDelayed(timerTick, 1000);
    }

    private void stopped(boolean removeNotification) {
        handler.removeCallbacks(timerTick);
        // Foreground status always ends here. The notification goes only when the argument is
        // true, that is after errors or when no track of the queue could be played.
        stopForeground(removeNotification);
        broadcast(ACTION_PAUSE);
        App.getInstance().updateWidgets();
    }

    /**
     * True once the sleep timer's end has passed; in last-song mode only when the song ended.
     * The timer is then cleared.
     */
    private boolean sleepTimerExpired(boolean songEnded) {
        try {
            BackgroundSettings settings = BackgroundSettings.getInstance();
            long end = settings.getSleepTimerEnd();
            // An end of 0 means no timer is set. In last-song mode the timer stays pending past
            // its end until a song finishes.
            if (end <= 0 || System.currentTimeMillis() < end || (settings.isLastSongTimer() && !songEnded)) {
                return false;
            }
            // Clearing the end makes the timer fire only once.
            settings.setSleepTimerEnd(0);
            return true;
        } catch (Exception e) {
            Logger.error("sleep timer " + e.getMessage());
            return false;
        }
    }

    /**
     * The queue index dir steps away from the current one in play order, or -1 past an end
     * when wrap is false.
     */
    private int step(int dir, boolean wrap) {
        int n = queue.length;
        if (n == 0) {
            return -1;
        }
        // The shuffle order is used only when its length matches the queue. Until open or
        // setShuffleMode builds an order, even a saved shuffle mode steps in queue order.
        boolean shuffled = shuffleMode != 0 && shuffleOrder.length == n;
        int pos = index;
        if (shuffled) {
            for (int i = 0; i < n; i++) {
                if (shuffleOrder[i] == index) {
                    pos = i;
                    break;
                }
            }
        }
        pos += dir;
        if (pos < 0 || pos >= n) {
            if (!wrap) {
                return -1;
            }
            // Example with n = 5: stepping forward from position 4 gives (5 + 5) % 5 = 0, and
            // stepping back from 0 gives (-1 + 5) % 5 = 4.
            pos = (pos + n) % n;
        }
        // In shuffle mode, the position in the order is mapped back to a queue index.
        return shuffled ? shuffleOrder[pos] : pos;
    }

    private void buildShuffleOrder() {
        int n = queue.length;
        shuffleOrder = new int[n];
        for (int i = 0; i < n; i++) {
            shuffleOrder[i] = i;
        }
        if (n == 0) {
            return;
        }
        // The current track is swapped to the head so that shuffle starts from it. For example,
        // with n = 4 and index 2, the array becomes [2, 1, 0, 3] before the loop.
        int first = index < 0 ? 0 : index;
        shuffleOrder[first] = 0;
        shuffleOrder[0] = first;
        for (int i = n - 1; i > 1; i--) {
            // j falls in 1..i, so slot 0 never moves and slots 1..n-1 are shuffled uniformly. The
            // loop stops above 1 because i = 1 could only swap a slot with itself.
            int j = 1 + random.nextInt(i);
            int t = shuffleOrder[i];
            shuffleOrder[i] = shuffleOrder[j];
            shuffleOrder[j] = t;
        }
    }

    /**
     * Maps an old queue index to its new one after one entry moves from from to to. For example,
     * with from 1 and to 3, indices 2 and 3 become 1 and 2, while with from 3 and to 1, indices 1
     * and 2 become 2 and 3.
     */
    private static int movedIndex(int i, int from, int to) {
        if (i == from) {
            return to;
        }
        if (from < to && i > from && i <= to) {
            return i - 1;
        }
        if (from > to && i >= to && i < from) {
            return i + 1;
        }
        return i;
    }

    private void broadcast(String action) {
        // A local broadcast is delivered only to receivers inside this app process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void showNotification() {
        try {
            // Channels exist from API 26 on. Creating the same channel id again on later tracks
            // does not make a second channel.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            AudioData audio = DataHolderNew.listMusicById.get(getAudioId());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(audio != null ? audio.getDisplayName() : getString(R.string.app_name))
                    .setContentText(audio != null ? audio.getArtist() : "")
                    .setOngoing(true);
            Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (open != null) {
                // FLAG_IMMUTABLE exists from API 23, so older versions pass 0 here.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
            }
            // This runs on every start, which also updates the notification's title and artist for
            // the new track.
            startForeground(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            Logger.error("notification " + e.getMessage());
        }
    }
}
