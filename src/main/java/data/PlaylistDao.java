/*
 * Reads and writes playlists as rows of the playlists table through AppDatabase. A playlist's id
 * list is turned into one joined string and its item keys into JSON, and both are turned back on
 * reading. getAll rebuilds every playlist in creation order and gives each one this DAO as its
 * back reference. insert stamps the creation time, update rewrites the row by id, and delete also
 * makes Playlist forget the id; getFavoriteIds reads row 1 as the raw joined string.
 */
package data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the playlists table. A playlist's songs are its audio ids joined with "¥¥"; the favourite
 * artist, album and folder lists keep their names and paths as a JSON array.
 */
public class PlaylistDao {
    /**
     * String.split treats this as a regex, but neither character is special there, so the split is
     * literal.
     */
    static final String SEPARATOR = "\u00a5\u00a5";

    private final AppDatabase database;
    private final Gson gson = new Gson();

    PlaylistDao(AppDatabase database) {
        this.database = database;
    }

    public List<Playlist> getAll() {
        ArrayList<Playlist> playlists = new ArrayList<>();
        // Sorted by created, then id, so two playlists stamped in the same millisecond keep their
        // insertion order.
        Cursor cursor = database.getReadableDatabase().query("playlists",
                new String[]{"id", "name", "audio_ids", "item_keys", "cover_path"}, null, null, null, null, "created, id");
        try {
            while (cursor.moveToNext()) {
                Playlist playlist = new Playlist();
                playlist.id = cursor.getLong(0);
                playlist.name = cursor.getString(1);
                playlist.dao = this;
                // E.g. "12¥¥7" gives ids 12 and 7; a null or empty column gives no ids at all.
                for (String audioId : splitIds(cursor.getString(2))) {
                    playlist.audioIds.add(Long.parseLong(audioId));
                }
                // A null column makes Gson return null, which the check below turns into an empty
                // key list.
                ArrayList<String> keys = gson.fromJson(cursor.getString(3), new TypeToken<ArrayList<String>>() {
                }.getType());
                if (keys != null) {
                    playlist.itemKeys.addAll(keys);
                }
                // A null cover path becomes "", so callers can test isEmpty without a null check.
                playlist.coverPath = cursor.getString(4) == null ? "" : cursor.getString(4);
                playlists.add(playlist);
            }
        } finally {
            cursor.close();
        }
        return playlists;
    }

    /** Stores a new playlist and returns its id. */
    public long insert(Playlist playlist) {
        ContentValues values = toValues(playlist);
        // created is set only here and update leaves it alone, so a playlist keeps its place in
        // getAll.
        values.put("created", System.currentTimeMillis());
        // The result is the new row id, or -1 when SQLite fails to insert.
        return database.getWritableDatabase().insert("playlists", null, values);
    }

    public void update(Playlist playlist) {
        database.getWritableDatabase().update("playlists", toValues(playlist), "id = ?",
                new String[]{String.valueOf(playlist.id)});
    }

    public void delete(long id) {
        database.getWritableDatabase().delete("playlists", "id = ?", new String[]{String.valueOf(id)});
        // The row goes first, then Playlist.forget is called with this DAO and the id.
        Playlist.forget(this, id);
    }

    /** The favourite songs' ids joined with "¥¥", or "" when there are none. */
    public String getFavoriteIds() {
        Cursor cursor = database.getReadableDatabase().query("playlists", new String[]{"audio_ids"}, "id = ?",
                new String[]{"1"}, null, null, null);
        try {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    private ContentValues toValues(Playlist playlist) {
        ContentValues values = new ContentValues();
        values.put("name", playlist.name);
        StringBuilder ids = new StringBuilder();
        for (Long audioId : playlist.audioIds) {
            if (ids.length() > 0) {
                ids.append(SEPARATOR);
            }
            ids.append(audioId);
        }
        // An empty list is stored as "", which splitIds reads back as no ids.
        values.put("audio_ids", ids.toString());
        values.put("item_keys", gson.toJson(playlist.itemKeys));
        values.put("cover_path", playlist.coverPath);
        return values;
    }

    private static String[] splitIds(String ids) {
        return ids == null || ids.isEmpty() ? new String[0] : ids.split(SEPARATOR);
    }
}
