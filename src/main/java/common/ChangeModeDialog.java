/*
 * Builds a list dialog of the background change intervals other than NO and DAILY, and labels each
 * one with its hours and minutes. The modes and labels lists are filled in the same order, so the
 * index of the clicked row picks the matching mode. On a click the mode is stored, the theme timer
 * is set up again and the callback is told, in that order.
 */
package common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixvodex.media.app.App;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;

import popup.PopupHelper;
import settings.BackgroundSettings;

/**
 * The custom intervals of the automatic background change. A pick is stored and the theme timer
 * set again before the callback hears of it.
 */
public class ChangeModeDialog {

    public static void show(Context context, final ChangeModeCallback callback) {
        final ArrayList<BackgroundSettings.ChangeMode> modes = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (BackgroundSettings.ChangeMode mode : BackgroundSettings.ChangeMode.values()) {
            if (mode != BackgroundSettings.ChangeMode.NO && mode != BackgroundSettings.ChangeMode.DAILY) {
                modes.add(mode);
                labels.add(context.getString(R.string.popup_change_mode_item, mode.getHours(), mode.getMinutes()));
            }
        }
        PopupHelper.showDialog(new AlertDialog.Builder(context)
                .setTitle(R.string.popup_change_mode_title)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index, and it is valid for modes because both lists
                        // grew together, one entry each per kept mode.
                        BackgroundSettings.ChangeMode mode = modes.get(which);
                        BackgroundSettings.getInstance().setChangeMode(mode);
                        // The timer is set up only after the new mode is stored, and the callback
                        // runs last, once both steps are done.
                        App.getInstance().setUpThemeTimer();
                        callback.onModeSelected(mode);
                    }
                }), null);
    }
}
