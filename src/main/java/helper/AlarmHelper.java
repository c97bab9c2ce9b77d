/*
 * Shows the sleep timer dialog, with one row per entry of MINUTES plus a checkbox for waiting on
 * the current song. The chosen minutes become an absolute end time in BackgroundSettings, and the
 * checkbox is stored alongside it.
 */
package helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import popup.PopupHelper;
import settings.BackgroundSettings;

/**
 * The sleep timer: off or a number of minutes, optionally waiting for the song playing then to end.
 * The playback service pauses once the stored end time has passed.
 */
public class AlarmHelper {
    /**
     * Index 0 is "off"; the dialog rows map one to one onto these entries.
     */
    static final int[] MINUTES = {0, 15, 30, 45, 60, 90};

    /** Called with the MainActivityNew of the slide menu, and with the player from its menu. */
    public static void open(final Activity activity) {
        final BackgroundSettings settings = BackgroundSettings.getInstance();
        String[] labels = new String[MINUTES.length];
        labels[0] = activity.getString(R.string.popup_sleep_timer_off);
        // Starts at 1 because entry 0 is labelled as off, not as a minute count.
        for (int i = 1; i < MINUTES.length; i++) {
            labels[i] = activity.getString(R.string.popup_sleep_timer_minutes, MINUTES[i]);
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_sleep_timer, null);
        final CheckBox lastSong = view.findViewById(R.id.popup_sleep_timer_cbLastSong);
        lastSong.setChecked(settings.isLastSongTimer());
        // A running timer is kept unless another choice is made.
        final int[] choice = {settings.getSleepTimerEnd() > System.currentTimeMillis() ? -1 : 0};
        PopupHelper.showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.alarm_timer)
                .setSingleChoiceItems(labels, choice[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // choice is a one-element array so that the anonymous listeners can change
                        // it.
                        choice[0] = which;
                    }
                })
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When nothing was picked while a timer runs, only the checkbox state is
                        // saved.
                        if (choice[0] < 0) {
                            settings.setLastSongTimer(lastSong.isChecked());
                            return;
                        }
                        int minutes = MINUTES[choice[0]];
                        // E.g. 15 minutes sets the end to now plus 900000 ms; the long literal
                        // keeps the product in long arithmetic.
                        settings.setSleepTimerEnd(minutes == 0 ? 0 : System.currentTimeMillis() + minutes * 60000L);
                        // Choosing off clears the last-song flag whatever the checkbox shows.
                        settings.setLastSongTimer(minutes != 0 && lastSong.isChecked());
                        Toast.makeText(activity, minutes == 0 ? activity.getString(R.string.popup_sleep_timer_cancelled)
                                : activity.getString(R.string.popup_sleep_timer_set, minutes), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null), null);
    }
}
