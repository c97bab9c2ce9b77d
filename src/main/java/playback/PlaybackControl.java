/*
 * Static front that lets any screen control playback. Every command reads
 * MediaPlaybackService.instance once into a local, then either calls the live service directly or
 * sends an explicit startService intent. That intent's action names the command and its extras
 * carry the arguments. The getters never start the service; with none running they return fixed
 * defaults.
 */
package playback;

import android.content.Context;
import android.content.Intent;

import com.ixvodex.media.service.MediaPlaybackService;

/**
 * The screens' way to the playback service. Commands go straight to the running service; with
 * none running they start it with the command as the intent's action, and the service applies
 * it in onStartCommand. The getters answer "nothing playing" while no service runs.
 * Times are milliseconds.
 */
public class PlaybackControl {

    public static void play(Context ctx) {
        // Read once into a local, so the null check and the call use the same object even if the
        // static field changes in between.
        MediaPlaybackService service = MediaPlaybackService.instance;
        if (service != null) {
            service.play();
        } else {
            // With no instance, this intent both creates the service and carries the play command.
            ctx.startService(command(ctx, MediaPlaybackService.CMD_PLAY));
        }
    }

    public static void pause(Context ctx) {
        MediaPlaybackService service = MediaPlaybackService.instance;
        if (service != null) {
            service.pause();
        } else {
            ctx.startService(command(ctx, MediaPlaybackService.CMD_PAUSE));
        }
    }

    public static void next(Context ctx) {
        MediaPlaybackService service = MediaPlaybackService.instance;
        if (service != null) {
            service.next();
        } else {
            ctx.startService(command(ctx, MediaPlaybackService.CMD_NEXT));
        }
    }

    public static void previous(Context ctx) {
        MediaPlaybackService service = MediaPlaybackService.instance;
        if (service != null) {
            service.previous();
        } else {
            ctx.startService(command(ctx, MediaPlaybackService.CMD_PREVIOUS));
        }
    }

    /** Replaces the queue with ids and plays ids[index]. */
    public static void playAll(Context ctx, long[] ids, int index) {
        MediaPlaybackService service = MediaPlaybackService.instance;
        if (service != null) {
            // ids and index are passed on as they are; the index is not checked against the array
            // here.
            service.open(ids, index);
        } else {
            // The array travels as a long[] extra under EXTRA_IDS.
            ctx.startService(command(ctx, MediaPlaybackService.CMD_OPEN)
                    .putExtra(MediaPlaybackService.EXTRA_IDS, ids)
                    .putExtra(MediaPlaybackService.EXTRA_INDEX, index));
        }
    }

    public static void playAt(Context ctx, int index) {
        MediaPlaybackService service = MediaPlaybackService.instance;
        if (service != null) {
            service.playAt(index);
        } else {
            ctx.startService(command(ctx, MediaPlaybackService.CMD_PLAY_AT).putExtra(MediaPlaybackService.EXTRA_INDEX, index));
        }
    }

    public static void moveQueueItem(Context ctx, int from, int to) {
        MediaPlaybackService service = MediaPlaybackService.instance;
        if (service != null) {
            service.moveQueueItem(from, to);
        } else {
            // from travels in EXTRA_INDEX and to in EXTRA_TO.
            ctx.startService(command(ctx, MediaPlaybackService.CMD_MOVE)
                    .putExtra(MediaPlaybackService.EXTRA_INDEX, from)
                    .putExtra(MediaPlaybackService.EXTRA_TO, to));
        }
    }

    public static void seekTo(Context ctx, long ms) {
        MediaPlaybackService service = MediaPlaybackService.instance;
        if (service != null) {
            service.seek(ms);
        } else {
            // The position goes as a long extra in milliseconds.
            ctx.startService(command(ctx, MediaPlaybackService.CMD_SEEK).putExtra(MediaPlaybackService.EXTRA_MS, ms));
        }
    }

    /** 0 none, 1 one, 2 all. Only the service changes; the callers save the mode themselves. */
    public static void setRepeatMode(Context ctx, int mode) {
        MediaPlaybackService service = MediaPlaybackService.instance;
        if (service != null) {
            service.setRepeatMode(mode);
        } else {
            // The mode travels in EXTRA_MODE, the same extra setShuffleMode uses; only the action
            // tells the two apart.
            ctx.startService(command(ctx, MediaPlaybackService.CMD_REPEAT).putExtra(MediaPlaybackService.EXTRA_MODE, mode));
        }
    }

    /** 0 off, 1 on. Only the service changes; the callers save the mode themselves. */
    public static void setShuffleMode(Context ctx, int mode) {
        MediaPlaybackService service = MediaPlaybackService.instance;
        if (service != null) {
            service.setShuffleMode(mode);
        } else {
            ctx.startService(command(ctx, MediaPlaybackService.CMD_SHUFFLE).putExtra(MediaPlaybackService.EXTRA_MODE, mode));
        }
    }

    public static boolean isPlaying() {
        MediaPlaybackService service = MediaPlaybackService.instance;
        // false whenever no service runs.
        return service != null && service.isPlaying();
    }

    /** -1 when unknown. */
    public static long getPosition() {
        MediaPlaybackService service = MediaPlaybackService.instance;
        // The -1 here covers only the case of no service; otherwise the service's own value is
        // returned.
        return service != null ? service.position() : -1;
    }

    public static long getDuration() {
        MediaPlaybackService service = MediaPlaybackService.instance;
        // Returns 0 with no service, unlike getPosition, which returns -1.
        return service != null ? service.duration() : 0;
    }

    /** -1 when no track is current. */
    public static long getCurrentId() {
        MediaPlaybackService service = MediaPlaybackService.instance;
        return service != null ? service.getAudioId() : -1;
    }

    public static int getCurrentIndex() {
        MediaPlaybackService service = MediaPlaybackService.instance;
        // Returns -1 with no service.
        return service != null ? service.getQueuePosition() : -1;
    }

    public static long[] getPlayingIds() {
        MediaPlaybackService service = MediaPlaybackService.instance;
        // Returns an empty array rather than null when no service runs.
        return service != null ? service.getQueue() : new long[0];
    }

    private static Intent command(Context ctx, String action) {
        // Builds an explicit intent to MediaPlaybackService whose action string is the command.
        return new Intent(ctx, MediaPlaybackService.class).setAction(action);
    }
}
