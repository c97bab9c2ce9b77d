/*
 * Keeps one flag per tip key in the "tutorial" shared preferences. A key counts as to-show until
 * markShown writes true, and it stays shown from then on. The single instance is built by init, or
 * lazily by getInstance from App.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvodex.media.app.App;

/**
 * Remembers which one-time tips the user has already dismissed.
 */
public class TutorialManager {
    private static TutorialManager instance;

    private SharedPreferences preferences;

    private TutorialManager(Context context) {
        preferences = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
    }

    /** Called by App on start, so the tips read the running app's preferences. */
    public static void init(Context context) {
        // Only the application context is held, so no activity is kept alive. A second call
        // replaces the instance.
        instance = new TutorialManager(context.getApplicationContext());
    }

    public static TutorialManager getInstance() {
        if (instance == null) {
            init(App.getInstance());
        }
        return instance;
    }

    public boolean shouldShow(String key) {
        return !preferences.getBoolean(key, false);
    }

    public void markShown(String key) {
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // shouldShow sees true straight away.
        preferences.edit().putBoolean(key, true).apply();
    }
}
