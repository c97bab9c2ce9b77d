/*
 * Builds the list of equalizer presets once per settings DAO. It holds the device presets read
 * from an Equalizer on session 0, then the user presets decoded from JSON under eq_presets, then
 * one Custom entry whose levels come from eq_custom or start at zero. Every change (setLevels,
 * saveAs, rename, delete) edits the shared static list, and store then rewrites both keys from it,
 * so the list must first be loaded through getPresets. apply either selects a device preset by its
 * number or writes the stored levels band by band.
 */
package data;

import android.content.Context;
import android.media.audiofx.Equalizer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvodex.media.app.App;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;
import java.util.List;

import util.Logger;

/**
 * An equalizer setting: the device's presets first, then the user's own (saved in the settings
 * table), then the last entry "Custom", whose band levels the user sets by hand.
 */
public class EqualizerPreset {
    private static final String KEY_PRESETS = "eq_presets";
    private static final String KEY_CUSTOM = "eq_custom";
    private static final int DEFAULT_BANDS = 5;

    /**
     * Shared by all callers; store saves what has been edited in it.
     */
    private static ArrayList<EqualizerPreset> presets;
    private static SettingDao loadedFrom;

    private String name;
    private short[] levels;
    // The device preset's number, -1 for the user's presets and Custom.
    private transient int systemIndex = -1;
    /**
     * Transient, like systemIndex, so Gson saves only the name and the levels. User presets read
     * back get -1 and false from the field initialisers.
     */
    private transient boolean custom;

    private EqualizerPreset() {
    }

    private EqualizerPreset(String name, short[] levels, int systemIndex, boolean custom) {
        this.name = name;
        this.levels = levels;
        this.systemIndex = systemIndex;
        this.custom = custom;
    }

    /** The presets of the running app, read once (context null means the app). */
    public static List<EqualizerPreset> getPresets(Context context) {
        App app = App.getInstance();
        SettingDao dao = app.database.settingDao();
        // A new database object triggers a reload. context is used only during a reload, for the
        // Custom name.
        if (presets == null || dao != loadedFrom) {
            presets = load(context == null ? app : context, dao);
            loadedFrom = dao;
        }
        return presets;
    }

    private static ArrayList<EqualizerPreset> load(Context context, SettingDao dao) {
        ArrayList<EqualizerPreset> list = new ArrayList<>();
        // Five bands are assumed when no equalizer can be made, so Custom still gets levels.
        int bands = DEFAULT_BANDS;
        Equalizer equalizer = null;
        try {
            // Session 0 is the output mix; it is only read here, for the device's presets.
            equalizer = new Equalizer(0, 0);
            bands = equalizer.getNumberOfBands();
            for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
                // Selecting each preset in turn is how its band levels are read back, one short
                // per band.
                equalizer.usePreset(i);
                short[] levels = new short[bands];
                for (short band = 0; band < bands; band++) {
                    levels[band] = equalizer.getBandLevel(band);
                }
                list.add(new EqualizerPreset(equalizer.getPresetName(i), levels, i, false));
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            Logger.error("equalizer presets unavailable: " + e.getMessage());
        } finally {
            if (equalizer != null) {
                // Released on every path, whether the reading succeeded or failed.
                equalizer.release();
            }
        }
        String saved = dao.get(KEY_PRESETS);
        if (saved != null) {
            ArrayList<EqualizerPreset> userPresets = new Gson().fromJson(saved,
                    new TypeToken<ArrayList<EqualizerPreset>>() {
                    }.getType());
            list.addAll(userPresets);
        }
        String customLevels = dao.get(KEY_CUSTOM);
        // Without saved levels, Custom starts flat at 0 mB on every band.
        short[] levels = customLevels == null ? new short[bands] : new Gson().fromJson(customLevels, short[].class);
        list.add(new EqualizerPreset(context.getString(R.string.eq_settings_custom), levels, -1, true));
        return list;
    }

    private static void store() {
        ArrayList<EqualizerPreset> userPresets = new ArrayList<>();
        EqualizerPreset customPreset = null;
        for (EqualizerPreset preset : presets) {
            // Device presets are not saved, because load reads them from the device each time.
            if (preset.custom) {
                customPreset = preset;
            } else if (preset.systemIndex < 0) {
                userPresets.add(preset);
            }
        }
        // Writes through loadedFrom, the DAO that the shared list came from.
        loadedFrom.put(KEY_PRESETS, new Gson().toJson(userPresets));
        loadedFrom.put(KEY_CUSTOM, new Gson().toJson(customPreset.levels));
    }

    public String getName() {
        return name;
    }

    /** The band levels in millibels, one a band. */
    public short[] getLevels() {
        return levels;
    }

    /** Sets and saves the band levels; used for Custom as the user moves the bands. */
    public void setLevels(short[] levels) {
        this.levels = levels;
        store();
    }

    public boolean isUserPreset() {
        return systemIndex < 0 && !custom;
    }

    public void apply(Equalizer equalizer) {
        if (systemIndex >= 0) {
            equalizer.usePreset((short) systemIndex);
        } else {
            // Only the bands both sides have are set. Five stored levels on a ten-band equalizer
            // set bands 0 to 4 and leave the rest as they were.
            for (short band = 0; band < Math.min(levels.length, equalizer.getNumberOfBands()); band++) {
                equalizer.setBandLevel(band, levels[band]);
            }
        }
    }

    /** Saves these levels as a new user preset, placed just before Custom. */
    public void saveAs(String newName) {
        // Inserting at size − 1 keeps Custom last. With five device presets and Custom at index 5,
        // the new preset goes to 5 and Custom moves to 6. The levels are copied, so later edits to
        // the source leave the saved preset unchanged.
        presets.add(presets.size() - 1, new EqualizerPreset(newName, levels.clone(), -1, false));
        store();
    }

    public void rename(String newName) {
        name = newName;
        store();
    }

    public void delete() {
        // The preset is removed by identity, since the class keeps Object's equals.
        presets.remove(this);
        store();
    }
}
