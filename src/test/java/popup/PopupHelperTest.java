/*
 * Tests PopupHelper's menus end to end. A menu is opened, an item is tapped by its label and the
 * confirmation is accepted. The outcome is then checked in the database, the cached lists, the
 * listener calls and the ActionEvents posted on the default EventBus. The test instance subscribes
 * in setUp and unsubscribes in tearDown, recording each action name in events, while the listeners
 * record theirs in calls. The song test first serves the sample media and loads the library, since
 * deletion works on a real file and posts fresh library data from background work.
 */
package popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import common.ActionEvent;
import data.Playlist;
import data.PlaylistDao;
import device.DeviceMedia;

@RunWith(RobolectricTestRunner.class)
public class PopupHelperTest {
    private final ArrayList<String> events = new ArrayList<>();
    private final ArrayList<String> calls = new ArrayList<>();
    private Activity activity;
    private App app;

    /**
     * EventBus delivers through this method only while the instance is registered.
     */
    @Subscribe
    public void onEvent(ActionEvent event) {
        events.add(event.getAction());
    }

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps a finished test instance from collecting events posted during the
        // next test.
        EventBus.getDefault().unregister(this);
    }

    /** Taps the item of the menu showing now, then Yes in the confirmation it opens. */
    private void tapAndConfirm(String item) {
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The item is found by its displayed label, so the test does not depend on the order of
        // the menu items.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the event arrives from the background work. */
    private void awaitEvent(String action) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. On timeout it returns quietly and
        // leaves failing to the assertions that follow.
        for (int i = 0; i < 100 && !events.contains(action); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deletingAPlaylistRemovesItFromTheDatabaseAndTheCachedList() {
        PlaylistDao dao = app.database.playlistDao();
        Playlist playlist = new Playlist();
        playlist.setName("Road");
        playlist.id = dao.insert(playlist);
        playlist.dao = dao;
        // Added to the cached list so its removal by the delete action can be checked.
        Playlist.getAll(null, app).add(playlist);

        PopupHelper.showPlaylistPicker(false, activity, playlist, null, new PopupHelper.PlaylistPickerListener() {
            public void onPlaylistSelected(long playlistId) { calls.add("selected"); }
            public void onAddNewPlaylist() { calls.add("rename"); }
            public void onCancel() { calls.add("cancel"); }
        });
        assertTrue(PopupHelper.isShowing());
        tapAndConfirm(activity.getString(R.string.popup_playlist_delete));

        for (Playlist p : dao.getAll()) {
            assertFalse(p.getId() == playlist.id);
        }
        assertFalse(Playlist.getAll(null, app).contains(playlist));
        // Deleting a playlist ends the picker through onCancel, not onPlaylistSelected.
        assertEquals(Arrays.asList("cancel"), calls);
        assertFalse(PopupHelper.isShowing());
        // Opening and closing the popup each post one event, in that order.
        assertEquals(Arrays.asList("action_list_file_open_popup", "action_list_file_close_popup"), events);
    }

    @Test
    public void deletingASongDeletesTheFileAndPostsNewLibraryData() throws Exception {
        DeviceMedia.installSamples();
        CountDownLatch loaded = new CountDownLatch(1);
        DataHolderNew.load(app, app.database, loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // The first song in sorted order is the one deleted; its file path and id are checked
        // afterwards.
        AudioData song = DataHolderNew.listMusicAllSorted.get(0);

        PopupHelper.showSongMenu(activity, song, null, new PopupHelper.SongMenuListener() {
            public void onRefresh() { calls.add("refresh"); }
            public void onRemoveFromPlaylist() { calls.add("remove"); }
            public void onDelete() { calls.add("delete"); }
        }, false);
        tapAndConfirm(activity.getString(R.string.popup_delete));
        // The new library data arrives from background work, so the looper is run until its event
        // is seen.
        awaitEvent("action_gen_new_data");

        assertEquals(Arrays.asList("delete"), calls);
        assertFalse(new File(song.getData()).exists());
        assertNull(DataHolderNew.listMusicById.get(song.getId()));
        assertTrue(events.contains("action_gen_new_data"));
    }
}
