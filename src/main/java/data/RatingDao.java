/*
 * Persists one AudioRating per song in the ratings table. getAll reads them back in row-id order
 * with this DAO attached, insert adds a row keyed by audio id, and update rewrites the counts,
 * rating, last play time and note of the row with that audio id.
 */
package data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One play record per song, in the order the songs were first played.
 */
public class RatingDao {
    private final AppDatabase database;

    RatingDao(AppDatabase database) {
        this.database = database;
    }

    public List<AudioRating> getAll() {
        ArrayList<AudioRating> ratings = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().query("ratings",
                new String[]{"audio_id", "play_count", "rating", "last_played", "note"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // last_played holds epoch milliseconds and is turned back into a Date here.
                AudioRating rating = new AudioRating(cursor.getLong(0), cursor.getInt(1), cursor.getFloat(2),
                        new Date(cursor.getLong(3)), cursor.getString(4));
                rating.dao = this;
                ratings.add(rating);
            }
        } finally {
            cursor.close();
        }
        return ratings;
    }

    /** A song that already has a record keeps it. */
    public void insert(AudioRating rating) {
        ContentValues values = toValues(rating);
        // audio_id is added only on insert; toValues leaves it out, so update never changes which
        // song a row belongs to.
        values.put("audio_id", rating.getAudioId());
        database.getWritableDatabase().insertWithOnConflict("ratings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void update(AudioRating rating) {
        // Matches on audio_id, not the row id; with no matching row nothing is written.
        database.getWritableDatabase().update("ratings", toValues(rating), "audio_id = ?",
                new String[]{String.valueOf(rating.getAudioId())});
    }

    private ContentValues toValues(AudioRating rating) {
        ContentValues values = new ContentValues();
        values.put("play_count", rating.getPlayCount());
        values.put("rating", rating.getRating());
        values.put("last_played", rating.lastPlayed.getTime());
        values.put("note", rating.note);
        return values;
    }
}
