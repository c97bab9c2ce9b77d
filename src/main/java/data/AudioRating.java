/*
 * Holds one song's play record, along with a static list of all the records loaded from a
 * RatingDao. load refills that shared list in place only when a different DAO is given, so
 * references to it stay valid. The setters change only the object in memory; nothing here writes
 * back to the DAO.
 */
package data;

import com.ixvodex.media.app.App;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The play record of one song: how often it was played, its rating, when it was last played and a
 * note. The played-songs list ("$$$") is built from these records.
 */
public class AudioRating {
    /** The records of the running app, filled by load. */
    public static ArrayList<AudioRating> ratings = new ArrayList<>();
    /**
     * The DAO that the shared list was last filled from; it is null before the first load.
     */
    private static RatingDao loadedFrom;

    public RatingDao dao;
    private long audioId;
    private int playCount;
    private float rating;
    Date lastPlayed;
    String note;

    public AudioRating(long audioId, int playCount, float rating, Date lastPlayed, String note) {
        this.audioId = audioId;
        this.playCount = playCount;
        this.rating = rating;
        this.lastPlayed = lastPlayed;
        this.note = note;
    }

    /**
     * The records, read from the DAO the first time (null means the app's). The returned list is
     * {@link #ratings} itself, so what callers add to it is seen by all.
     */
    public static List<AudioRating> load(RatingDao dao) {
        if (dao == null) {
            dao = App.getInstance().database.ratingDao();
        }
        // The same DAO returns the list unchanged, so records added to it since then remain. A new
        // DAO clears the list and reads it again.
        if (dao != loadedFrom) {
            ratings.clear();
            ratings.addAll(dao.getAll());
            loadedFrom = dao;
        }
        return ratings;
    }

    public long getAudioId() {
        return audioId;
    }

    public float getRating() {
        return rating;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setLastPlayed(Date lastPlayed) {
        this.lastPlayed = lastPlayed;
    }
}
