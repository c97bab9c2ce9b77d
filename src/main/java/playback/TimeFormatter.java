/*
 * Turns whole seconds into a clock string.
 */
package playback;

import android.content.Context;

import java.util.Locale;

/**
 * Formats a duration given in whole seconds as "m:ss", or as "h:mm:ss" from one hour up.
 */
public class TimeFormatter {

    public static final TimeFormatter INSTANCE = new TimeFormatter();

    public String format(Context context, long seconds) {
        // E.g. 3725 s is 1 hour, 2 minutes and 5 seconds, giving "1:02:05"; 59 s gives "0:59".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
