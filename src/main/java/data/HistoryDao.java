/*
 * Stores one history row per play, holding the audio id and the time, and trims the table to the
 * newest 200 rows after every insert. getAll returns those rows as QueueItems, newest first.
 */
package data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.queue.QueueItem;

/**
 * The songs played, one row each time a song starts; the newest 200 are kept.
 */
public class HistoryDao {
    private static final int MAX_ENTRIES = 200;

    private final AppDatabase database;

    HistoryDao(AppDatabase database) {
        this.database = database;
    }

    /** Newest first. */
    public List<QueueItem> getAll() {
        ArrayList<QueueItem> items = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().query("history", new String[]{"audio_id", "time"}, null, null,
                null, null, "time DESC, id DESC");
        try {
            while (cursor.moveToNext()) {
                items.add(new QueueItem(cursor.getLong(0), cursor.getLong(1)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public void insert(long audioId, long timeMs) {
        ContentValues values = new ContentValues();
        values.put("audio_id", audioId);
        values.put("time", timeMs);
        database.getWritableDatabase().insert("history", null, values);
        // The trim uses the same order as getAll, so the rows deleted are exactly those past the
        // first 200 getAll would list. With 201 rows, the oldest one goes.
        database.getWritableDatabase().delete("history",
                "id NOT IN (SELECT id FROM history ORDER BY time DESC, id DESC LIMIT ?)",
                new String[]{String.valueOf(MAX_ENTRIES)});
    }

    public void clear() {
        database.getWritableDatabase().delete("history", null, null);
    }
}
