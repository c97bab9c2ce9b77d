/*
 * Drives AlarmHelper's sleep timer dialog as a user would and checks what it leaves in
 * BackgroundSettings: the end time and the stop-after-song flag. choose opens the dialog, taps a
 * list item, sets the last-song checkbox and presses the positive button. It then idles the main
 * looper so work posted by the dialog runs.
 */
package helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import settings.BackgroundSettings;

@RunWith(RobolectricTestRunner.class)
public class AlarmHelperTest {

    private static void choose(Activity activity, int item, boolean lastSong) {
        AlarmHelper.open(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        ((CheckBox) dialog.findViewById(R.id.popup_sleep_timer_cbLastSong)).setChecked(lastSong);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChosenMinutesSetTheEndTimeAndOffClearsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackgroundSettings settings = BackgroundSettings.getInstance();

        long before = System.currentTimeMillis();
        choose(activity, 2, true); // 30 minutes, then stop after the song
        long end = settings.getSleepTimerEnd();
        // The end time is bracketed by the clock before and after the choice: between before plus
        // 30 minutes (1,800,000 ms) and now plus the same.
        assertTrue(end >= before + 30 * 60000L && end <= System.currentTimeMillis() + 30 * 60000L);
        assertTrue(settings.isLastSongTimer());

        // The checkbox is ticked again here, yet turning the timer off clears the flag as well.
        choose(activity, 0, true); // off
        assertEquals(0, settings.getSleepTimerEnd());
        assertFalse(settings.isLastSongTimer());
    }
}
