package popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import model.VideoItem;
import util.Logger;

/**
 * The menu of one video: share, convert to audio, delete. onAction() follows a delete.
 */
public class PopupMenuHelper {
    // By name while the activity is still on pom.xml's compiler excludes; VideoConverter.class once it compiles.
    private static final String VIDEO_CONVERTER = "com.ixvodex.media.activity.VideoConverter";

    public interface OnMenuActionListener {
        void onAction();
    }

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
                            share.putExtra(Intent.EXTRA_STREAM, uri(item));
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(Intent.createChooser(share, labels[0]));
                        } else if (which == 1) {
                            Intent convert = new Intent().setClassName(activity, VIDEO_CONVERTER);
                            convert.putExtra("videoItem", item);
                            activity.startActivity(convert);
                        } else {
                            confirmDelete(activity, item, listener);
                        }
                    }
                }), null);
    }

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
            return context.getContentResolver().delete(uri(item), null, null) > 0;
        } catch (Exception e) {
            Logger.error("delete " + item.getPath(), e);
            return false;
        }
    }

    private static Uri uri(VideoItem item) {
        return item.getUri() != null ? item.getUri() : ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.getId());
    }
}
