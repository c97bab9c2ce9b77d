/*
 * Holds the playback state as public fields that Gson writes and reads as one JSON value through a
 * SettingDao. getInstance keeps one shared object and parses the saved JSON on first use, or again
 * when a different DAO is passed. Every setter writes its field and then saves the whole object at
 * once. A field assigned directly is not saved until the next setter call.
 */
package data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixvodex.media.app.App;

import util.Logger;

/**
 * The playback state that survives restarts: what was played last and from which list, the repeat
 * and shuffle modes, the headset and screen-on switches and the equalizer preset. It is saved as one
 * JSON value by every setter.
 */
public class AppSettings {
    private static AppSettings instance;

    /**
     * Marked transient so Gson leaves the DAO out of the saved JSON. parse never fills it; only
     * getInstance does.
     */
    private transient SettingDao dao;

    /** The last played song, -1 for none. */
    public long lastAudioId = -1;
    /** 0 playlist, 1 folder, 2 artist, 3 album, 4 all songs. */
    public int listType = 4;
    /** The playlist id, "$$$", folder path, artist or album the queue came from. */
    public String itemKey = "";
    public int position = -1;
    /** 0 none, 1 one, 2 all. */
    public int repeatMode = 0;
    /** 0 off, otherwise on. */
    public int shuffleMode = 0;
    public boolean headsetEnabled = true;
    public boolean screenOnEnabled = false;
    public long equalizerPresetIndex = 0;

    /** New settings read from JSON; missing or unreadable JSON gives the defaults. */
    public static AppSettings parse(String json) {
        AppSettings settings = null;
        try {
            // Fields missing from the JSON keep their initial values, since Gson builds the object
            // through the no-argument constructor. Null input gives null, which the return below
            // turns into defaults.
            settings = new Gson().fromJson(json, AppSettings.class);
        } catch (JsonParseException e) {
            Logger.error("bad saved settings: " + e.getMessage());
        }
        return settings == null ? new AppSettings() : settings;
    }

    /**
     * The app's settings, read from the DAO the first time (null means the app's); later calls with
     * a null DAO return the same object.
     */
    public static AppSettings getInstance(SettingDao dao) {
        // With a null DAO, any existing shared object is returned, whichever DAO it came from.
        // Only the first call falls back to the app's database.
        if (dao == null) {
            if (instance != null) {
                return instance;
            }
            dao = App.getInstance().database.settingDao();
        }
        // A different DAO replaces the shared object with one read from that DAO, so references to
        // the old object stop being saved there.
        if (instance == null || instance.dao != dao) {
            instance = parse(dao.getSavedSettings());
            instance.dao = dao;
        }
        return instance;
    }

    private void save() {
        // An object that came only from parse has no DAO, so its changes are never written.
        if (dao != null) {
            dao.saveSettings(new Gson().toJson(this));
        }
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        save();
    }

    public void setShuffleMode(int shuffleMode) {
        this.shuffleMode = shuffleMode;
        save();
    }

    public void setListType(int listType) {
        this.listType = listType;
        save();
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
        save();
    }

    public void setLastAudioId(long lastAudioId) {
        this.lastAudioId = lastAudioId;
        save();
    }

    public void setPosition(int position) {
        this.position = position;
        save();
    }

    public void setHeadsetEnabled(boolean headsetEnabled) {
        this.headsetEnabled = headsetEnabled;
        save();
    }

    public void setKeepScreenOn(boolean screenOnEnabled) {
        this.screenOnEnabled = screenOnEnabled;
        save();
    }

    public void setEqualizerPresetIndex(long equalizerPresetIndex) {
        this.equalizerPresetIndex = equalizerPresetIndex;
        save();
    }
}
