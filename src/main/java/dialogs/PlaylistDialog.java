/*
 * Shows a confirmation for removing a whole video folder through PopupHelper.showDialog, so the
 * screens dim while it is open. On confirm it deletes each video through PopupMenuHelper and
 * reports the outcome to the listener or as a toast.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import model.PlaylistItem;
import model.VideoItem;
import popup.PopupHelper;
import popup.PopupMenuHelper;

/**
 * Deleting a video folder: after a confirmation, every video of it is deleted from the device.
 */
public class PlaylistDialog {

    public interface OnDeleteListener {
        void onDeleted();
    }

    public static void showDeleteDialog(final Context context, final PlaylistItem item, View anchor, final OnDeleteListener listener) {
        // The message is filled with the number of videos and the folder name.
        PopupHelper.showDialog(new AlertDialog.Builder(context)
                .setTitle(item.getName())
                .setMessage(context.getString(R.string.popup_delete_video_folder_msg, item.getVideos().size(), item.getName()))
                .setPositiveButton(R.string.popup_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean deleted = false;
                        // Every video is tried even after a failure; deleted becomes true when at
                        // least one deletion succeeds.
                        for (VideoItem video : item.getVideos()) {
                            deleted |= PopupMenuHelper.delete(context, video);
                        }
                        // onDeleted runs only when something was deleted; otherwise only the toast
                        // shows.
                        if (deleted) {
                            listener.onDeleted();
                        } else {
                            Toast.makeText(context, R.string.popup_delete_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null), null);
    }
}
