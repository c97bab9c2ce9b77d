/*
 * Adds to BaseActivity what the home screen needs. It starts the playback service, passes fragment
 * resumes on to onFragmentResumed, and builds the update prompt. The remaining hooks do nothing
 * here, and onPrepareNavigation lets every navigation proceed.
 */
package base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixvodex.media.service.MediaPlaybackService;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import helper.RateHelper;

/**
 * Base of the home screen: starts the playback service and gives the home screen its hooks.
 */
public class BaseHomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every onCreate, recreation included; starting a service that is already
        // running sends it another start command and does not create a second instance.
        startService(new Intent(this, MediaPlaybackService.class));
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Called after super, so the fragments have already resumed when the hook runs.
        onFragmentResumed();
    }

    /**
     * Called each time the screen's fragments are resumed.
     */
    public void onFragmentResumed() {
    }

    /**
     * Receives an event for the home screen: the "splash" string, or an Intent to start.
     */
    public void onEventReceived(Object event) {
    }

    /**
     * Called before navigating away with data; true lets the navigation go on.
     */
    public boolean onPrepareNavigation(Object data) {
        return true;
    }

    /**
     * Called by TutorialView after the user dismisses a tip.
     */
    public void onTutorialDismissed() {
    }

    /**
     * The update prompt; Update opens the app's store page. A cancelable prompt (a newer version
     * is out) also has Later; the other one (this version must be updated) cannot be dismissed
     * any other way.
     */
    public AlertDialog createUpdateDialog(boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.update_dialog_title)
                .setMessage(cancelable ? R.string.update_dialog_message : R.string.update_dialog_message_forced)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.update_dialog_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Like any AlertDialog button, Update also dismisses the dialog, and a
                        // forced prompt then stays closed until it is shown again.
                        RateHelper.rateApp(BaseHomeActivity.this);
                    }
                });
        if (cancelable) {
            // With a null listener, Later only dismisses the dialog.
            builder.setNegativeButton(R.string.update_dialog_later, null);
        }
        // The dialog is returned unshown, so the caller must call show.
        return builder.create();
    }
}
