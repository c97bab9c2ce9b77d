/*
 * Opens media.db at version 1 and, when the file is first created, makes four tables. These are
 * settings as key-value text, playlists with their song ids and item keys stored as text, ratings
 * with one row per audio id, and history rows with play times. onCreate also seeds the four
 * built-in favourite playlists under fixed ids. Each DAO is built once around this helper and
 * handed out by its getter, so all callers share the same DAO objects for one database object.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

/**
 * The app's own storage (media.db): playlists with the built-in favourite lists, the saved
 * settings, the play records and the play history.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static final String NAME = "media.db";
    private static final int VERSION = 1;

    /**
     * Kept for the string resources behind the seeded playlist names, which onCreate needs when
     * the database is first opened.
     */
    private final Context context;
    private final PlaylistDao playlistDao = new PlaylistDao(this);
    private final SettingDao settingDao = new SettingDao(this);
    private final RatingDao ratingDao = new RatingDao(this);
    private final HistoryDao historyDao = new HistoryDao(this);

    public AppDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE playlists (id INTEGER PRIMARY KEY, name TEXT, audio_ids TEXT, item_keys TEXT,"
                + " cover_path TEXT, created INTEGER)");
        // audio_id is UNIQUE, so the ratings table holds at most one record per song.
        db.execSQL("CREATE TABLE ratings (id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER UNIQUE,"
                + " play_count INTEGER, rating REAL, last_played INTEGER, note TEXT)");
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, time INTEGER)");
        // The favourite songs (1), then the favourite artists (-1), albums (-2) and folders (-3),
        // which hold names and paths rather than songs.
        seed(db, 1, context.getString(R.string.playlist_name_favorite), 0);
        seed(db, -1, context.getString(R.string.playlist_name_favorite_artists), 1);
        seed(db, -2, context.getString(R.string.playlist_name_favorite_albums), 2);
        seed(db, -3, context.getString(R.string.playlist_name_favorite_folders), 3);
    }

    /**
     * Each built-in list starts with no songs, an empty JSON array of item keys and no cover.
     * created takes the small values 0 to 3 here rather than a time.
     */
    private void seed(SQLiteDatabase db, long id, String name, long created) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("audio_ids", "");
        values.put("item_keys", "[]");
        values.put("cover_path", "");
        values.put("created", created);
        db.insert("playlists", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public PlaylistDao playlistDao() {
        return playlistDao;
    }

    public SettingDao settingDao() {
        return settingDao;
    }

    public RatingDao ratingDao() {
        return ratingDao;
    }

    public HistoryDao historyDao() {
        return historyDao;
    }

    /**
     * Passes the call on to the settings DAO, for callers that hold only the database.
     */
    public String getSavedSettings() {
        return settingDao.getSavedSettings();
    }
}
