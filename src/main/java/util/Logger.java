/*
 * Thin static wrapper over android.util.Log with one fixed tag. String.valueOf in each method
 * turns a null message into the text "null" before it reaches Log.
 */
package util;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under the tag "MediaApp". log is debug level.
 */
public class Logger {
    private static final String TAG = "MediaApp";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * Log.e with a Throwable also writes that Throwable's stack trace.
     */
    public static void error(String msg, Throwable e) {
        Log.e(TAG, String.valueOf(msg), e);
    }
}
