/*
 * Static helpers that share no state. Each one either returns a value built from its arguments or
 * starts an activity or a file write straight away. The number formatters fix Locale.US so the
 * digits and decimal point stay the same on every device, while formatDate uses the device's
 * locale.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import util.Logger;

/**
 * Unit conversion, formatting, text normalization for search, and small file and intent helpers.
 */
public class FileUtils {

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 3 dp at density 2.625 gives 7.875, which becomes 8.
        return Math.round(dpToPxFloat(context, dp));
    }

    public static float dpToPxFloat(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String formatDate(long ms, String pattern) {
        // A new SimpleDateFormat on each call, so no formatter is shared between threads; a
        // malformed pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
    }

    /**
     * Seconds as "mm:ss", or "h:mm:ss" from one hour up: 200 gives "03:20", 3725 gives "1:02:05".
     */
    public static String formatDuration(int seconds) {
        // A negative value is treated as zero, giving "00:00".
        if (seconds < 0) seconds = 0;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * Bytes with one decimal in the largest unit that keeps the value at 1 or more: 1258291 gives
     * "1.2 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            // Below 1024 the count is shown as a whole number with no decimal: 512 gives "512 B".
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // The loop stops at GB, so 5 TB prints as "5120.0 GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Example: 1258291 / 1024 is 1228.8 KB, and one more division gives 1.2 MB, printed as
        // "1.2 MB".
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Folds text for searching. With stripAccents the marks are dropped ("Đà Lạt" becomes "Da Lat");
     * with lowerCase it is lower-cased. The result is trimmed, and null gives "". Both sides of a
     * search go through the same flags.
     */
    public static String normalizeText(String text, boolean stripAccents, boolean lowerCase) {
        if (text == null) return "";
        String result = text;
        if (stripAccents) {
            // NFD splits each accented letter into a base letter and combining marks, and \p{M}
            // removes the marks; đ does not decompose this way, so it is mapped by hand.
            result = Normalizer.normalize(result, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "")
                    .replace('đ', 'd')
                    .replace('Đ', 'D');
        }
        if (lowerCase) {
            // Locale.ROOT keeps lower-casing the same on every device, untouched by
            // language-specific rules such as Turkish dotted and dotless i.
            result = result.toLowerCase(Locale.ROOT);
        }
        return result.trim();
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // If no app handles the URL, startActivity throws ActivityNotFoundException, which is not
        // caught here.
        context.startActivity(intent);
    }

    public static void shareText(Context context, String text, String subject, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Overwrites the file with the text in UTF-8, creating its folder first. A failure is logged,
     * not thrown.
     */
    public static void writeText(File file, String text) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // A bare file name has no parent, so nothing is created in that case.
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            // false opens the file for truncation, so any earlier contents are replaced rather
            // than appended to.
            out = new FileOutputStream(file, false);
            // A null text produces an empty file.
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error("writeText " + file.getPath(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
