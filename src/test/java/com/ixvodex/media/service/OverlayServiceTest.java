/*
 * Robolectric test for the floating video window. Started with a list position and a start time,
 * the service adds one view to the window manager that plays the item at that index in App's
 * shared item list from that time. Its full-screen button passes the same position and time to
 * `VideoFullScreen`, removes the window and stops the service.
 */
package com.ixvodex.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.VideoView;

import com.ixvodex.media.activity.VideoFullScreen;
import com.ixvodex.media.app.App;
import com.ixvodex.media.view.VideoViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import model.VideoItem;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    @Test
    public void floatingWindowPlaysTheItemAndHandsOverToFullScreen() {
        // Two items are added so that position 1 picks the second one, whose id 2 forms the
        // expected content uri.
        App.getInstance().getItems().add(new VideoItem(1, "/sdcard/a.mp4", "", "", "a.mp4", 60000, 1));
        App.getInstance().getItems().add(new VideoItem(2, "/sdcard/b.mp4", "", "", "b.mp4", 60000, 1));
        Intent start = new Intent().putExtra("position", 1).putExtra("current", 5000);
        OverlayService service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1).get();
        // Idling lets the work the service posted run before the window is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        VideoViewExt player = (VideoViewExt) windows.getViews().get(0);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.view_video_ext_vv));
        assertEquals("content://media/external/video/media/2", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The "current" extra of 5000 becomes the player's starting position in milliseconds.
        assertEquals(5000, player.getCurrentPosition());

        player.findViewById(R.id.view_video_ext_ivFullScreen).performClick();

        Intent full = shadowOf(service).getNextStartedActivity();
        assertEquals(VideoFullScreen.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra("position", -1));
        assertEquals(5000, full.getIntExtra("current", -1));
        assertTrue(full.getBooleanExtra("isOverlay", false));
        // NEW_TASK is required when a service context starts an activity.
        assertTrue((full.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
