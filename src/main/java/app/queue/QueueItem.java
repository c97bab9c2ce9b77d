/*
 * Stores only a song id and a start time, and looks the song up in the library's id map on each
 * call. An entry therefore survives the song leaving the library and simply returns null then.
 */
package app.queue;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;

/**
 * One entry of the play history: which song started and when (ms).
 */
public class QueueItem {
    private long audioId;
    private long time;

    public QueueItem(long audioId, long time) {
        this.audioId = audioId;
        this.time = time;
    }

    /** The song from the loaded library, or null when it is gone from it. */
    public AudioData getAudioData() {
        return DataHolderNew.listMusicById.get(audioId);
    }

    public long getTime() {
        return time;
    }
}
