/*
 * Stores string settings as key/value rows. get reads one value by key and put writes one, and the
 * app's settings JSON is simply the value under a fixed key.
 */
package data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Key-value rows of the settings table. The app's playback settings are one JSON value under
 * "app_settings".
 */
public class SettingDao {
    private static final String APP_SETTINGS = "app_settings";

    private final AppDatabase database;

    SettingDao(AppDatabase database) {
        this.database = database;
    }

    /** The saved settings JSON, or null when none was saved yet. */
    public String getSavedSettings() {
        return get(APP_SETTINGS);
    }

    public void saveSettings(String json) {
        put(APP_SETTINGS, json);
    }

    public String get(String key) {
        Cursor cursor = database.getReadableDatabase().query("settings", new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null);
        try {
            // Returns null both when no row exists and when the stored value is null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // A row that conflicts on a unique constraint is replaced, so with a unique key a second
        // put overwrites the first value.
        database.getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
