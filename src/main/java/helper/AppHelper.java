/*
 * Keeps a static application context and the display size in pixels, both measured once when init
 * runs.
 */
package helper;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Holds the application context and the screen size in pixels. App.onCreate calls init before any
 * activity starts.
 */
public class AppHelper {
    public static int screenWidth;
    public static int screenHeight;
    private static Context context;

    public static void init(Context ctx) {
        // Falls back to the given context when no application context is returned.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public static Context getContext() {
        return context;
    }
}
