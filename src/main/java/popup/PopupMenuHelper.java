/*
 * Shows a choice dialog for one video and turns the tapped row into an action: a share chooser, a
 * launch of VideoConverter, or a second yes/cancel dialog that removes the video through the
 * content resolver. The click handler goes by the row index, so the order of the labels array
 * decides which action each row runs. The listener is reached only after a confirmed delete that
 * removed at least one row.
 */
package popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ixvodex.media.activity.VideoConverter;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import model.VideoItem;
import util.Logger;

/**
 * The menu of one video: share, convert to audio, delete. onAction() follows a delete.
 */
public class PopupMenuHelper {

    public interface OnMenuActionListener {
        void onAction();
    }

    /**
     * The labels are built once so the click handler can reuse labels[0] as the chooser title; the
     * index maps 0 to share, 1 to convert and any other value to delete.
     */
    public static void showItemMenu(final Activity activity, final VideoItem item, View anchor, final OnMenuActionListener listener) {
        final String[] labels = {activity.getString(R.string.popup_share), activity.getString(R.string.popup_convert_to_audio),
                activity.getString(R.string.popup_delete)};
        PopupHelper.showDialog(new AlertDialog.Builder(activity)
                .setTitle(item.getTitle())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("video/*");
                            share.putExtra(Intent.EXTRA_STREAM, item.getUri());
                            // Without this grant the app chosen in the chooser may be unable to
                            // open the content URI it receives.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(Intent.createChooser(share, labels[0]));
                        } else if (which == 1) {
                            Intent convert = new Intent(activity, VideoConverter.class);
                            // The whole item travels to VideoConverter under the key "videoItem",
                            // so that name must match the one the converter reads.
                            convert.putExtra("videoItem", item);
                            activity.startActivity(convert);
                        } else {
                            confirmDelete(activity, item, listener);
                        }
                    }
                }), null);
    }

    /**
     * Delete is asked for first; on Yes the listener runs only when a row was removed, so it must
     * not be null whenever a delete can succeed, while Cancel just closes the dialog.
     */
    private static void confirmDelete(final Activity activity, final VideoItem item, final OnMenuActionListener listener) {
        PopupHelper.showDialog(new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.popup_delete_video_msg, item.getTitle()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (delete(activity, item)) {
                            listener.onAction();
                        } else {
                            Toast.makeText(activity, R.string.popup_delete_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null), null);
    }

    /** Deletes the video's file through the media store. */
    public static boolean delete(Context context, VideoItem item) {
        try {
            // The count of removed rows decides the result: 0 means nothing matched the URI and
            // gives false, as does any exception, which is logged with the file path.
            return context.getContentResolver().delete(item.getUri(), null, null) > 0;
        } catch (Exception e) {
            Logger.error("delete " + item.getPath(), e);
            return false;
        }
    }
}
