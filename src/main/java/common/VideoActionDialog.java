/*
 * Opens PopupMenuHelper's item menu for a video and turns its single action callback into
 * onDeleted.
 */
package common;

import android.app.Activity;
import android.view.View;

import model.VideoItem;
import popup.PopupMenuHelper;

/**
 * The video menu of the video player's list; the same menu as PopupMenuHelper's.
 */
public class VideoActionDialog {

    public interface DeleteCallback {
        void onDeleted();
    }

    public static void show(Activity activity, VideoItem item, View anchor, final DeleteCallback callback) {
        PopupMenuHelper.showItemMenu(activity, item, anchor, new PopupMenuHelper.OnMenuActionListener() {
            @Override
            public void onAction() {
                // Any action the menu reports reaches the caller as a deletion, because the
                // listener does not say which action it was.
                callback.onDeleted();
            }
        });
    }
}
