/*
 * Persists appearance and small UI choices in one private SharedPreferences file, each value under
 * its own key with a default used when the key is absent. A single shared instance is made by
 * init() or, if that has not run, lazily from App on the first getInstance(). Enum choices are
 * stored by name and read back with valueOf, falling back to a default when the text matches no
 * constant. Every setter writes with apply(), so the value is saved in the background while later
 * getters in the process see it at once.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvodex.media.app.App;

/**
 * The look and the small UI preferences that survive restarts: the theme colour or background image,
 * its automatic change, the library sort, the lyrics font size, the sleep timer and the first-run
 * policy flag.
 */
public class BackgroundSettings {
    public enum BackgroundType {COLOR, IMAGE}

    /** How often the background changes by itself: hours and minutes. */
    public enum ChangeMode {
        /**
         * Each constant is an interval of hours plus minutes; NO is the 0/0 entry and DAILY is
         * written as 24 hours, so a length in minutes is hours * 60 + minutes, e.g. 15 for H0_M15
         * and 720 for H12_M0.
         */
        NO(0, 0), DAILY(24, 0), H0_M15(0, 15), H0_M30(0, 30), H1_M0(1, 0), H2_M0(2, 0), H6_M0(6, 0), H12_M0(12, 0);

        private final int hours;
        private final int minutes;

        ChangeMode(int hours, int minutes) {
            this.hours = hours;
            this.minutes = minutes;
        }

        public int getHours() {
            return hours;
        }

        public int getMinutes() {
            return minutes;
        }
    }

    private static final float FONT_SIZE_DEFAULT = 16;
    private static final float FONT_SIZE_STEP = 2;
    private static final float FONT_SIZE_MIN = 10;
    private static final float FONT_SIZE_MAX = 40;

    private static BackgroundSettings instance;

    private SharedPreferences preferences;

    private BackgroundSettings(Context context) {
        preferences = context.getSharedPreferences("background_settings", Context.MODE_PRIVATE);
    }

    /** Called by App on start, so the settings read the running app's preferences. */
    public static void init(Context context) {
        // Keeps the application context instead of the one passed in, so the preferences do not
        // hold on to an Activity; a second call replaces the instance.
        instance = new BackgroundSettings(context.getApplicationContext());
    }

    public static BackgroundSettings getInstance() {
        // Fallback for when init() has not run yet; it needs App.getInstance() to already return a
        // context.
        if (instance == null) {
            init(App.getInstance());
        }
        return instance;
    }

    public BackgroundType getBackgroundType() {
        try {
            return BackgroundType.valueOf(preferences.getString("background_type", BackgroundType.COLOR.name()));
        } catch (IllegalArgumentException e) {
            return BackgroundType.COLOR;
        }
    }

    public void setBackgroundType(BackgroundType type) {
        preferences.edit().putString("background_type", type.name()).apply();
    }

    /** The theme index, 0-107. */
    public int getColorIndex() {
        return preferences.getInt("color", 0);
    }

    public void setColorIndex(int themeIndex) {
        preferences.edit().putInt("color", themeIndex).apply();
    }

    public String getCustomImagePath() {
        return preferences.getString("custom_image_path", "");
    }

    public void setCustomImagePath(String path) {
        preferences.edit().putString("custom_image_path", path).apply();
    }

    public String getDefaultImagePath() {
        return preferences.getString("default_image_path", "");
    }

    public void setDefaultImagePath(String path) {
        preferences.edit().putString("default_image_path", path).apply();
    }

    public int getBlurProgress() {
        return preferences.getInt("blur_progress", 0);
    }

    public void setBlurProgress(int progress) {
        preferences.edit().putInt("blur_progress", progress).apply();
    }

    /** The dimming over the image, in percent. */
    public int getOverlayProgress() {
        // Unlike blur, which starts at 0, the overlay starts at 30 percent until the user changes
        // it.
        return preferences.getInt("overlay_progress", 30);
    }

    public void setOverlayProgress(int progress) {
        preferences.edit().putInt("overlay_progress", progress).apply();
    }

    public ChangeMode getChangeMode() {
        try {
            return ChangeMode.valueOf(preferences.getString("change_mode", ChangeMode.NO.name()));
        } catch (IllegalArgumentException e) {
            return ChangeMode.NO;
        }
    }

    public void setChangeMode(ChangeMode mode) {
        preferences.edit().putString("change_mode", mode.name()).apply();
    }

    /** The day (yyyy-MM-dd) the daily change last ran. */
    public String getDailyDate() {
        return preferences.getString("daily_date", "");
    }

    public void setDailyDate(String date) {
        preferences.edit().putString("daily_date", date).apply();
    }

    /** 0/1 name, 2/3 length, 4/5 date, 6/7 size; even is ascending. */
    public int getSortType() {
        return preferences.getInt("sort_type", 0);
    }

    public void setSortType(int sortType) {
        preferences.edit().putInt("sort_type", sortType).apply();
    }

    /** The lyrics text size in sp. */
    public float getFontSize() {
        return preferences.getFloat("font_size", FONT_SIZE_DEFAULT);
    }

    public void increaseFontSize() {
        // Read, step and clamp: from 38 one increase gives 40, and the next gives min(40, 42) =
        // 40, so the size stays at the cap.
        preferences.edit().putFloat("font_size", Math.min(FONT_SIZE_MAX, getFontSize() + FONT_SIZE_STEP)).apply();
    }

    public void decreaseFontSize() {
        // Mirrors the increase: from 12 one step gives 10, and the next gives max(10, 8) = 10.
        preferences.edit().putFloat("font_size", Math.max(FONT_SIZE_MIN, getFontSize() - FONT_SIZE_STEP)).apply();
    }

    /** When the sleep timer ends (epoch ms), 0 when no timer is set. */
    public long getSleepTimerEnd() {
        // 0 is both the default and the no-timer marker, so clearing the timer means storing 0.
        return preferences.getLong("sleep_timer_end", 0);
    }

    public void setSleepTimerEnd(long timeMs) {
        preferences.edit().putLong("sleep_timer_end", timeMs).apply();
    }

    /** Whether the sleep timer waits for the current song to end. */
    public boolean isLastSongTimer() {
        return preferences.getBoolean("last_song_timer", false);
    }

    public void setLastSongTimer(boolean lastSongTimer) {
        preferences.edit().putBoolean("last_song_timer", lastSongTimer).apply();
    }

    /** True until the user has gone through the first-run policy and theme pick. */
    public boolean isFirstShowPolicy() {
        return preferences.getBoolean("first_show_policy", true);
    }

    public void checkFirstShowPolicy() {
        // The flag only goes from true to false here and nothing shown sets it back, so the
        // first-run flow appears once until the app's data is cleared.
        preferences.edit().putBoolean("first_show_policy", false).apply();
    }
}
