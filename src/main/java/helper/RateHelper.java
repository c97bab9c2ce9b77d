/*
 * Counts app launches in the "rate" SharedPreferences file and shows a rate dialog once the count
 * reaches LAUNCHES_BEFORE_PROMPT. Two static flags tie the counting and the showing to the
 * process, so calls from several screens count one launch and show at most one dialog. Rating or
 * declining sets a done flag that stops every later prompt.
 */
package helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

/**
 * The rate prompt. Each app start counts as one launch; from the 5th launch on the prompt is
 * shown once per start until the user rates or declines. "Later" waits for 5 more launches.
 */
public class RateHelper {
    private static final String PREFS = "rate";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_DONE = "done";
    private static final int LAUNCHES_BEFORE_PROMPT = 5;
    /**
     * These flags are static, so they reset only when the process starts again; that is what a
     * "launch" means here.
     */
    private static boolean launchCounted = false;
    private static boolean shownThisLaunch = false;

    public static void showIfNeeded(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!launchCounted) {
            launchCounted = true;
            // apply writes in the background but updates the in-memory preferences at once, so the
            // read below already sees the new count.
            prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
        }
        // E.g. on the 4th launch the count is 4 and nothing shows; from the 5th on it shows once
        // per launch until done is set.
        if (shownThisLaunch || prefs.getBoolean(KEY_DONE, false)
                || prefs.getInt(KEY_LAUNCHES, 0) < LAUNCHES_BEFORE_PROMPT) {
            return;
        }
        shownThisLaunch = true;
        // Shown directly, not through PopupHelper.showDialog, so it neither dims the screens nor
        // counts for PopupHelper.isShowing.
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // done is stored before leaving for the store, so the prompt stays off
                        // even if the store page cannot open.
                        prefs.edit().putBoolean(KEY_DONE, true).apply();
                        // Only an activity can start the store page here; with any other context
                        // the flag is still set.
                        if (context instanceof Activity) {
                            rateApp((Activity) context);
                        }
                    }
                })
                .setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resetting the count to 0 makes it climb back to 5 over the following
                        // launches.
                        prefs.edit().putInt(KEY_LAUNCHES, 0).apply();
                    }
                })
                .setNegativeButton(R.string.rate_dialog_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONE, true).apply();
                    }
                })
                .show();
    }

    /**
     * Opens the app's store page in the store app, or in the browser when no store app is there.
     */
    public static void rateApp(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
