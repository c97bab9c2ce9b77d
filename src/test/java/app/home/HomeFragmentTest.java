/*
 * Robolectric tests that drive the home screen with taps, the way a user would, and check the
 * results in PlaybackControl, the database, started intents, toasts and views. Each test gets a
 * fresh device and a launched MainActivityNew from AppStart in launch, and stop shuts the services
 * down after it. Helpers such as tab, row and tapItem find a page, row or list item by the text it
 * shows, then wait on the main looper with AppStart.settle, so tests can chain one step after
 * another. The sample library holds four songs, and titles picks their titles out of a page's
 * texts.
 */
package app.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixvodex.media.activity.AddItem234Activity;
import com.ixvodex.media.activity.AddSongActivity;
import com.ixvodex.media.activity.AlbumActivity;
import com.ixvodex.media.activity.ArtistActivity;
import com.ixvodex.media.activity.DriveModeActivity;
import com.ixvodex.media.activity.FolderActivity;
import com.ixvodex.media.activity.InformationActivity;
import com.ixvodex.media.activity.ListMusicActivity;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.activity.PlayerActivity;
import com.ixvodex.media.app.App;
import com.ixvodex.media.app.PlayerWidget;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.view.HomeBottomBarCenter;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import app.theme.AlbumPage;
import app.theme.ArtistPage;
import app.theme.BasePage;
import app.theme.FolderPage;
import app.theme.HistoryPage;
import app.theme.LibraryPage;
import app.theme.PlaylistPage;
import app.theme.VideoPage;
import common.ActionEvent;
import data.AppSettings;
import data.Playlist;
import playback.PlaybackControl;
import popup.PopupHelper;
import settings.BackgroundSettings;
import start.AppStart;

/**
 * A fixed screen size and density, so pages lay out the same visible rows in every run; row
 * lookups see only rows on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class HomeFragmentTest {
    /**
     * Kept to read currentAudio and the database in the tests.
     */
    private App app;
    private MainActivityNew main;

    @Before
    public void launch() throws Exception {
        // The device is prepared before the activity is launched; every test starts from this
        // state.
        app = AppStart.device(null);
        main = AppStart.launch();
    }

    @After
    public void stop() {
        // Runs after each test, so playback started in one test doesn't carry into the next.
        AppStart.stopServices();
    }

    /** Taps the tab and returns its page once shown. */
    private <T extends BasePage> T tab(int index, Class<T> type) throws Exception {
        // The tab strip's first child holds one view per tab; the tests use 0 songs, 1 playlists,
        // 2 albums, 3 artists, 4 folders, 5 videos and 6 history.
        ViewGroup tabs = main.findViewById(R.id.fragment_home_tablayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        // The pager scrolls to the page as frames are drawn.
        View screen = main.getWindow().getDecorView();
        // Drawing the window into an off-screen bitmap 20 times, 50 ms apart, gives the pager
        // about one second of frames to finish its scroll before the page is looked up.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        AppStart.settle();
        ViewGroup pager = main.findViewById(R.id.fragment_home_viewPager);
        // Only pages the pager currently keeps are its children, so the page is found by type
        // among them; any other outcome fails.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<String> rows(BasePage page) {
        return AppStart.texts(page.findViewById(R.id.page_rcView));
    }

    /** The shown row of the page's list that shows the text. */
    private static View row(BasePage page, String text) {
        RecyclerView list = page.findViewById(R.id.page_rcView);
        // Only laid-out children are searched, so the text must be visible without scrolling.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppStart.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(page));
    }

    /** Taps the item of a shown list (a popup menu's, a dialog's) that shows the text. */
    private static void tapItem(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppStart.texts(list.getChildAt(i)).contains(text)) {
                // Child i of a ListView is the adapter item at the first visible position plus i,
                // so with first visible position 2 the third child, i = 2, is position 4;
                // performItemClick needs that position and its id.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                AppStart.settle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /**
     * Depth-first search that returns the first ListView in the view tree, or null when there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Intent started() {
        // Takes the next intent off Robolectric's queue of started activities, so each call
        // returns a new one and a later call never sees the same intent again.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps the song's row on the Songs tab and waits until it plays. */
    private LibraryPage playFromSongs(final String title) throws Exception {
        LibraryPage songs = tab(0, LibraryPage.class);
        row(songs, title).performClick();
        // Waits for both conditions, since isPlaying alone could still be true for a song that
        // played earlier.
        AppStart.waitFor(() -> PlaybackControl.isPlaying() && title.equals(app.currentAudio.getDisplayName()));
        // Lets queued main-thread work run so the mini player shows the new song before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return songs;
    }

    private long idOf(String title) {
        // Looks the title up in the current sorted library, so it fails for a song removed from
        // that list.
        for (AudioData audio : DataHolderNew.listMusicAllSorted) {
            if (audio.getDisplayName().equals(title)) {
                return audio.getId();
            }
        }
        throw new AssertionError("no song " + title);
    }

    private String miniPlayerTitle() {
        return ((TextView) main.findViewById(R.id.view_control_player_tvName)).getText().toString();
    }

    /** Playlist as stored in the database. */
    private Playlist stored(long id) {
        // Reads every playlist from the DAO on each call, so the result is what was saved, not
        // what a page holds.
        for (Playlist playlist : app.database.playlistDao().getAll()) {
            if (playlist.getId() == id) {
                return playlist;
            }
        }
        throw new AssertionError("no playlist " + id);
    }

    @Test
    public void songRowPlaysTheSongsListFromItAndStoresTheSource() throws Exception {
        // The last session played from a folder.
        AppSettings.getInstance(null).setListType(1);
        // These folder values must be overwritten by the play below.
        AppSettings.getInstance(null).setItemKey("/sdcard/Old");
        LibraryPage songs = playFromSongs("Open Road");

        // The tapped song's queue is the Songs tab in its shown order: the same four ids, with the
        // tapped song at index 2.
        assertEquals(Arrays.asList("Blue Hour", "Écho de nuit", "Open Road", "Stone Song"), titles(rows(songs)));
        long[] shown = {idOf("Blue Hour"), idOf("Écho de nuit"), idOf("Open Road"), idOf("Stone Song")};
        assertArrayEquals(shown, PlaybackControl.getPlayingIds());
        assertEquals(2, PlaybackControl.getCurrentIndex());
        assertEquals(idOf("Open Road"), PlaybackControl.getCurrentId());
        assertEquals("Open Road", miniPlayerTitle());
        AppSettings saved = AppSettings.parse(app.database.settingDao().getSavedSettings());
        // Playing from the Songs tab replaces the stored list type with 4 and clears the item key
        // set above, and stores the tapped song as the last one.
        assertEquals(4, saved.listType);
        assertEquals("", saved.itemKey);
        assertEquals(idOf("Open Road"), saved.lastAudioId);
    }

    @Test
    public void sortMenuItemReordersTheSongsAndIsStored() throws Exception {
        LibraryPage songs = tab(0, LibraryPage.class);
        main.findViewById(R.id.fragment_home_actionbar_ivSort).performClick();
        AppStart.settle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        // The sort menu opens in its own window, so the newest view in the window manager holds
        // its list.
        tapItem(findList(windows.get(windows.size() - 1)), main.getString(R.string.sort_length_desc));

        // Sorting by length, longest first, gives this order, and the choice is kept as sort type
        // 3.
        assertEquals(Arrays.asList("Open Road", "Stone Song", "Écho de nuit", "Blue Hour"), titles(rows(songs)));
        assertEquals(3, BackgroundSettings.getInstance().getSortType());
    }

    private static List<String> titles(List<String> texts) {
        List<String> out = new ArrayList<>();
        for (String text : texts) {
            if (Arrays.asList("Open Road", "Stone Song", "Écho de nuit", "Blue Hour").contains(text)) {
                out.add(text);
            }
        }
        return out;
    }

    @Test
    public void playlistsTabShowsTheListsCreatesOneAndOpensThem() throws Exception {
        PlaylistPage page = tab(1, PlaylistPage.class);
        // The four built-in favourite lists are always listed, before any playlist is created.
        assertTrue(rows(page).containsAll(Arrays.asList(main.getString(R.string.playlist_name_favorite),
                main.getString(R.string.playlist_name_favorite_artists), main.getString(R.string.playlist_name_favorite_albums),
                main.getString(R.string.playlist_name_favorite_folders))));

        // J10: New playlist
        page.findViewById(R.id.page_playlist_tvAdd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Road trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        // -100 stays only if no playlist has the name, which fails the check below.
        long id = -100;
        for (Playlist playlist : app.database.playlistDao().getAll()) {
            if ("Road trip".equals(playlist.getName())) {
                id = playlist.getId();
            }
        }
        assertTrue(id > 1);
        assertTrue(rows(page).contains("Road trip"));

        // J09: a tap opens its songs, its menu's edit action the add screens
        row(page, "Road trip").performClick();
        Intent open = started();
        assertEquals(ListMusicActivity.class.getName(), open.getComponent().getClassName());
        // A playlist opens with type 0 and its id as a string under "name"; the other tabs use 3,
        // 2 and 1 below.
        assertEquals(0, open.getIntExtra("type", -1));
        assertEquals(String.valueOf(id), open.getStringExtra("name"));
        row(page, "Road trip").findViewById(R.id.list_audio_file_library_item_ivMore).performClick();
        AppStart.settle();
        tapItem(ShadowAlertDialog.getLatestAlertDialog().getListView(), main.getString(R.string.popup_playlist_edit_songs));
        Intent add = started();
        assertEquals(AddSongActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(id, add.getLongExtra("playlistId", 0));
        row(page, main.getString(R.string.playlist_name_favorite_albums)).findViewById(R.id.list_audio_file_library_item_ivMore).performClick();
        AppStart.settle();
        tapItem(ShadowAlertDialog.getLatestAlertDialog().getListView(), main.getString(R.string.popup_playlist_edit_songs));
        Intent addGroups = started();
        assertEquals(AddItem234Activity.class.getName(), addGroups.getComponent().getClassName());
        // The favourite albums list is edited in AddItem234Activity with playlist id -2, the same
        // id that album hearts are checked against with stored(-2).
        assertEquals(-2, addGroups.getLongExtra("playlistId", 0));

        // A cover still loading when its row's holder is bound to another playlist stays off that row.
        Field cover = Playlist.class.getDeclaredField("coverPath");
        cover.setAccessible(true);
        // By reflection the last playlist from Playlist.getAll gets a cover path to the test
        // artwork, so binding its row starts an image load.
        cover.set(Playlist.getAll(null, main).get(Playlist.getAll(null, main).size() - 1), new File(getClass().getResource("/artwork/album Gravel.jpg").toURI()).getPath());
        RecyclerView list = page.findViewById(R.id.page_rcView);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(page, "Road trip"));
        // The holder is bound to the new playlist's position and at once rebound to the favourite
        // list's position, before the first load can finish.
        list.getAdapter().onBindViewHolder(holder, holder.getAdapterPosition());
        list.getAdapter().onBindViewHolder(holder, list.getChildViewHolder(row(page, main.getString(R.string.playlist_name_favorite))).getAdapterPosition());
        AppStart.settle();
        Drawable shown = ((ImageView) holder.itemView.findViewById(R.id.list_audio_file_library_item_ivThumbnail)).getDrawable();
        // Passes unless the shown image is a bitmap 8 pixels wide, the check this test uses to
        // spot the late cover.
        assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 8);
    }

    /** Taps the group's row and returns the song list it opened. */
    private Intent openGroup(BasePage page, String row) {
        row(page, row).performClick();
        Intent intent = started();
        assertEquals(ListMusicActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void albumArtistAndFolderTabsShowTheirGroupsAndOpenThem() throws Exception {
        AlbumPage albums = tab(2, AlbumPage.class);
        assertTrue(rows(albums).containsAll(Arrays.asList("Gravel", "Night Notes")));
        Intent album = openGroup(albums, "Night Notes");
        // Albums open with type 3 and artists below with type 2, each with its shown name as
        // "name".
        assertEquals(3, album.getIntExtra("type", -1));
        assertEquals("Night Notes", album.getStringExtra("name"));

        ArtistPage artists = tab(3, ArtistPage.class);
        assertTrue(rows(artists).containsAll(Arrays.asList("The Pebbles", "Mia Keys")));
        Intent artist = openGroup(artists, "Mia Keys");
        assertEquals(2, artist.getIntExtra("type", -1));
        assertEquals("Mia Keys", artist.getStringExtra("name"));

        FolderPage folders = tab(4, FolderPage.class);
        assertTrue(rows(folders).containsAll(Arrays.asList("Music", "Download")));
        Intent folder = openGroup(folders, "Download");
        assertEquals(1, folder.getIntExtra("type", -1));
        // A folder row shows only the folder's name, but the intent carries its full path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download").getPath(), folder.getStringExtra("name"));

        // The event switches the pager at once, as the check right after it shows, without waiting
        // on the looper.
        EventBus.getDefault().post(new ActionEvent("action_switch_to_artist_tab"));
        assertEquals(3, ((ViewPager) main.findViewById(R.id.fragment_home_viewPager)).getCurrentItem());
    }

    /** Taps the row's heart and returns the toast it showed. */
    private String heart(BasePage page, String row, int heartId) throws Exception {
        row(page, row).findViewById(heartId).performClick();
        AppStart.settle();
        // Returns the newest toast's text, so each heart tap must show a toast or an older one is
        // returned.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the favourites screen from the action bar and returns what it shows. */
    private List<String> favourites(Class<? extends Activity> type) throws Exception {
        // On the album, artist and folder tabs the action bar's sort button opens that tab's
        // favourites screen, flagged by the favoritePlaylist extra.
        main.findViewById(R.id.fragment_home_actionbar_ivSort).performClick();
        Activity screen = AppStart.next(main);
        assertEquals(type, screen.getClass());
        assertTrue(screen.getIntent().getBooleanExtra("favoritePlaylist", false));
        return AppStart.texts(screen.getWindow().getDecorView());
    }

    @Test
    public void rowHeartsKeepTheFavouriteGroupsThatTheFavouriteButtonShows() throws Exception {
        AlbumPage albums = tab(2, AlbumPage.class);
        assertEquals(main.getString(R.string.list_item234_popup_love_msg_add_album), heart(albums, "Night Notes", R.id.album_item_ivFavorite));
        // Favourite groups are stored as playlists: albums under -2, artists under -1 and folders
        // under -3.
        assertTrue(stored(-2).hasItem(app, "Night Notes"));
        List<String> favouriteAlbums = favourites(AlbumActivity.class);
        assertTrue(favouriteAlbums.contains("Night Notes"));
        assertFalse(favouriteAlbums.contains("Gravel"));

        ArtistPage artists = tab(3, ArtistPage.class);
        assertEquals(main.getString(R.string.list_item234_popup_love_msg_add_artist), heart(artists, "The Pebbles", R.id.album_item_ivFavorite));
        assertTrue(stored(-1).hasItem(app, "The Pebbles"));
        List<String> favouriteArtists = favourites(ArtistActivity.class);
        assertTrue(favouriteArtists.contains("The Pebbles"));
        assertFalse(favouriteArtists.contains("Mia Keys"));

        FolderPage folders = tab(4, FolderPage.class);
        String music = new File(Environment.getExternalStorageDirectory(), "Music").getPath();
        String download = new File(Environment.getExternalStorageDirectory(), "Download").getPath();
        // Music is hearted once and Download twice, so the third tap, a second on Download,
        // removes it and shows the remove message.
        heart(folders, "Music", R.id.list_audio_file_library_item_ivFavorite);
        heart(folders, "Download", R.id.list_audio_file_library_item_ivFavorite);
        assertEquals(main.getString(R.string.list_item234_popup_love_msg_remove_folder),
                heart(folders, "Download", R.id.list_audio_file_library_item_ivFavorite));
        assertTrue(stored(-3).hasItem(app, music));
        assertFalse(stored(-3).hasItem(app, download));
        List<String> favouriteFolders = favourites(FolderActivity.class);
        assertTrue(favouriteFolders.contains("Music"));
        assertFalse(favouriteFolders.contains("Download"));
    }

    @Test
    public void historyTabListsThePlayedSongsAndATapPlaysOne() throws Exception {
        playFromSongs("Open Road");
        playFromSongs("Stone Song");
        // A third entry is written straight into the database with a fixed time older than the two
        // plays, so it lists last and its formatted time can be checked.
        app.database.historyDao().insert(idOf("Blue Hour"), new GregorianCalendar(2026, Calendar.JUNE, 1, 15, 30).getTimeInMillis());

        HistoryPage history = tab(6, HistoryPage.class);
        // History lists the newest play first.
        assertEquals(Arrays.asList("Stone Song", "Open Road", "Blue Hour"), titles(rows(history)));
        assertTrue(AppStart.texts(row(history, "Blue Hour")).contains("2026-06-01 15:30:00"));
        row(history, "Open Road").performClick();
        AppStart.waitFor(() -> PlaybackControl.getCurrentId() == idOf("Open Road"));
        assertTrue(PlaybackControl.isPlaying());
    }

    @Test
    public void songDetailsRenameTheSongOrStayOpenWithoutStorageWriteAccess() throws Exception {
        LibraryPage songs = tab(0, LibraryPage.class);
        InformationActivity details = rename(songs, "Open Road", "Open Road Live");
        // Success means the details screen closes and the Songs tab reloads with the new name.
        AppStart.waitFor(() -> details.isFinishing() && rows(songs).contains("Open Road Live"));

        // Without write access the edit is stored but the library isn't reloaded: the screen stays, its progress bar goes.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InformationActivity stays = rename(songs, "Stone Song", "Stone Song Live");
        AppStart.settle();
        assertFalse(stays.isFinishing());
        assertEquals(View.GONE, stays.findViewById(R.id.activity_information_pb).getVisibility());
    }

    /** Opens the song's details from its row menu, renames it and confirms the save. */
    private InformationActivity rename(LibraryPage songs, String title, String name) throws Exception {
        row(songs, title).findViewById(R.id.playlist_local_item_ivMore).performClick();
        AppStart.settle();
        tapItem(ShadowAlertDialog.getLatestAlertDialog().getListView(), main.getString(R.string.popup_details));
        InformationActivity details = AppStart.next(main);
        ((EditText) details.findViewById(R.id.acitivity_information_name_et)).setText(name);
        details.findViewById(R.id.activity_information_actionbar_tvSave).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return details;
    }

    @Test
    public void albumListPlayerFollowsPlaybackWhileStartedAndShowsTheLastBoundArt() throws Exception {
        Intent album = openGroup(tab(2, AlbumPage.class), "Gravel");
        // Counts the local receivers for ACTION_NEXT before the list screen exists, so the
        // screen's own share can be told apart.
        int receivers = AppStart.localReceivers(MediaPlaybackService.ACTION_NEXT);
        ActivityController<ListMusicActivity> list = Robolectric.buildActivity(ListMusicActivity.class, album).setup();
        // After pause, stop, restart and resume the count must be one more, so a restart neither
        // loses nor doubles the screen's registration.
        list.pause().stop().restart().resume();
        assertEquals(receivers + 1, AppStart.localReceivers(MediaPlaybackService.ACTION_NEXT));

        // Two quick binds: the art of the first song, still loading, stays off the second.
        HomeBottomBarCenter bar = list.get().findViewById(R.id.imgSubAlbum);
        String art = new File(getClass().getResource("/artwork/album Gravel.jpg").toURI()).getPath();
        // The first bind uses a copy of the song whose art points at the test image, so its load
        // is still running when the second bind comes.
        bar.bindAudio(new AudioData(idOf("Open Road"), "Open Road", "The Pebbles", "Gravel", art, "", "", 0, 0, 0, ""), false, false);
        bar.bindAudio(DataHolderNew.listMusicById.get(idOf("Stone Song")), false, false);
        AppStart.settle();
        Drawable shown = ((ImageView) bar.findViewById(R.id.view_home_bottom_bar_center_iv)).getDrawable();
        assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 8);

        list.pause().stop().destroy();
        // Destroying the screen must remove its receiver, bringing the count back.
        assertEquals(receivers, AppStart.localReceivers(MediaPlaybackService.ACTION_NEXT));
    }

    @Test
    public void driveModeQueueTapPlaysTheTappedSongWhenAQueuedOneIsGone() throws Exception {
        playFromSongs("Open Road");
        // The library was read again after Blue Hour, still queued, left the device.
        DataHolderNew.listMusicAllSorted.removeIf(audio -> audio.getDisplayName().equals("Blue Hour"));
        main.findViewById(R.id.view_slide_menu_drive_mode).performClick();
        DriveModeActivity drive = AppStart.next(main);
        drive.findViewById(R.id.activity_drive_mode_actionbar_ivPlaying).performClick();
        RecyclerView queue = AppStart.next(drive).findViewById(R.id.activity_playing_list_rcView);
        // The queue screen still shows four entries although Blue Hour left listMusicAllSorted
        // above.
        assertEquals(4, queue.getAdapter().getItemCount());
        for (int i = 0; i < queue.getChildCount(); i++) {
            if (AppStart.texts(queue.getChildAt(i)).contains("Stone Song")) {
                queue.getChildAt(i).performClick();
            }
        }
        // The tap must play Stone Song itself, not a song at a shifted position.
        AppStart.waitFor(() -> PlaybackControl.getCurrentId() == idOf("Stone Song"));
    }

    @Test
    public void videosTabOpensAFolderOfClipsAndBackReturnsToTheFolders() throws Exception {
        VideoPage videos = tab(5, VideoPage.class);
        // Waits because the video folders appear only after an asynchronous load.
        AppStart.waitFor(() -> rows(videos).contains("Movies"));
        row(videos, "Movies").performClick();
        AppStart.settle();
        assertTrue(rows(videos).contains("clip.mp4"));

        // Back inside a folder returns to the folder list instead of closing the activity.
        main.onBackPressed();
        AppStart.settle();
        assertFalse(main.isFinishing());
        assertTrue(rows(videos).contains("Movies"));
        assertFalse(rows(videos).contains("clip.mp4"));
    }

    @Test
    public void miniPlayerPausesResumesAndSkips() throws Exception {
        playFromSongs("Open Road");
        View toggle = main.findViewById(R.id.view_control_player_toogle);

        toggle.performClick();
        AppStart.settle();
        assertFalse(PlaybackControl.isPlaying());
        toggle.performClick();
        // Resuming is waited for, since playback restarts asynchronously, while the pause above
        // only needs the looper to settle.
        AppStart.waitFor(PlaybackControl::isPlaying);
        main.findViewById(R.id.view_control_player_ivNext).performClick();
        // In the Songs tab's order, next after Open Road is Stone Song.
        AppStart.waitFor(() -> PlaybackControl.getCurrentId() == idOf("Stone Song"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlaybackControl.isPlaying());
        assertEquals("Stone Song", miniPlayerTitle());
    }

    @Test
    public void homeScreenWidgetShowsTheSongAndItsButtonsDriveThePlayer() throws Exception {
        playFromSongs("Open Road");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates a home-screen widget instance through the shadow and gets the view it shows, so
        // its buttons can be clicked like the app's own.
        View widget = widgets.getViewFor(widgets.createWidget(PlayerWidget.class, R.layout.app_widget_player));
        TextView title = widget.findViewById(R.id.app_widget_player_tvName);
        ImageView shuffle = widget.findViewById(R.id.app_widget_player_ivShuffle);
        assertEquals("Open Road", title.getText().toString());

        widget.findViewById(R.id.app_widget_player_ivNext).performClick();
        // The widget's title is waited on because it updates only after the service has moved to
        // the next song.
        AppStart.waitFor(() -> title.getText().toString().equals("Stone Song"));
        assertEquals("The Pebbles", ((TextView) widget.findViewById(R.id.app_widget_player_tvArtist)).getText().toString());
        widget.findViewById(R.id.app_widget_player_ivPlayPause).performClick();
        AppStart.settle();
        assertFalse(PlaybackControl.isPlaying());
        widget.findViewById(R.id.app_widget_player_ivPrev).performClick();
        AppStart.waitFor(() -> title.getText().toString().equals("Open Road") && PlaybackControl.isPlaying());
        main.findViewById(R.id.view_control_player_toogle).performClick();
        AppStart.settle();
        ImageView playPause = widget.findViewById(R.id.app_widget_player_ivPlayPause);
        // Pausing from the mini player must also switch the widget's button to the play icon.
        assertEquals(R.drawable.ext_ic_media_play_v3, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.fragment_home_control_player).performClick();
        // The player screen is built from the intent that tapping the mini player started, so its
        // shuffle icon can be checked as well.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, started()).setup();
        shuffle.performClick();
        AppStart.settle();
        // One shuffle tap on the widget is saved as mode 1 and shows the same icon on the widget
        // and on the player screen.
        assertEquals(1, AppSettings.parse(app.database.settingDao().getSavedSettings()).shuffleMode);
        assertEquals(R.drawable.ext_ic_media_play_random, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        ImageView playerShuffle = player.get().findViewById(R.id.fragment_player_ivShuffle);
        assertEquals(R.drawable.ext_ic_media_play_random, shadowOf(playerShuffle.getDrawable()).getCreatedFromResId());
        player.pause().stop();
    }

    /** Taps "Change artwork" in the menu showing now; the grid once the search's answer shows the status. */
    private RecyclerView searchArtwork(String status) throws Exception {
        AppStart.settle();
        tapItem(ShadowAlertDialog.getLatestAlertDialog().getListView(), main.getString(R.string.popup_change_artwork));
        return artworkGrid(status);
    }

    private RecyclerView artworkGrid(String status) throws Exception {
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The grid is returned only once the dialog shows the status text, whether that is a
        // result title, the no-results text or the failure text.
        AppStart.waitFor(() -> AppStart.texts(dialog).contains(status));
        return dialog.findViewById(R.id.popup_artwork_rcView);
    }

    /** Picks the grid's image; once the grid closes, the file holds the sample image, whose colour is returned. */
    private int pick(RecyclerView grid, int index, String sample, File saved) throws Exception {
        AppStart.settle();
        grid.getChildAt(index).performClick();
        // Waits until the popup closes, which happens after the picked image has been saved.
        AppStart.waitFor(() -> !PopupHelper.isShowing());
        File original = new File(getClass().getResource("/artwork/" + sample).toURI());
        int color = BitmapFactory.decodeFile(original.getPath()).getPixel(0, 0);
        // Compares only the pixel at (0, 0) of the sample and the saved file, and that colour is
        // also what the rows' checks look for.
        assertEquals(color, BitmapFactory.decodeFile(saved.getPath()).getPixel(0, 0));
        return color;
    }

    /** The colour that the row's image shows, or 0 while its artwork loads. */
    private static int artworkColor(BasePage page, String text, int imageId) {
        Drawable art = ((ImageView) row(page, text).findViewById(imageId)).getDrawable();
        // A drawable that isn't a bitmap gives 0, so the wait above keeps polling until the
        // artwork has loaded.
        return art instanceof BitmapDrawable ? ((BitmapDrawable) art).getBitmap().getPixel(0, 0) : 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void groupMenuChangesTheArtworkOfAnAlbumAndAnArtist() throws Exception {
        AlbumPage albums = tab(2, AlbumPage.class);
        row(albums, "Gravel").findViewById(R.id.album_item_ivMore).performClick();
        RecyclerView grid = searchArtwork("album Gravel");
        // The artwork search offers two images for Gravel.
        assertEquals(2, grid.getAdapter().getItemCount());
        int first = pick(grid, 0, "album Gravel back.jpg", new File(app.getFilesDir(), "img/ext_album_Gravel.png"));
        AppStart.waitFor(() -> artworkColor(albums, "Gravel", R.id.album_item_ivThumbnail) == first);
        row(albums, "Gravel").findViewById(R.id.album_item_ivMore).performClick();
        // The second pick writes the same file as the first, so the row must load the new image
        // and not keep the cached one.
        int second = pick(searchArtwork("album Gravel"), 1, "album Gravel.jpg", new File(app.getFilesDir(), "img/ext_album_Gravel.png"));
        AppStart.waitFor(() -> artworkColor(albums, "Gravel", R.id.album_item_ivThumbnail) == second);

        ArtistPage artists = tab(3, ArtistPage.class);
        row(artists, "Mia Keys").findViewById(R.id.album_item_ivMore).performClick();
        // An artist with no results shows the none text and an empty grid; the dialog is dismissed
        // by hand since nothing was picked.
        assertEquals(0, searchArtwork(main.getString(R.string.popup_artwork_none)).getAdapter().getItemCount());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        row(artists, "The Pebbles").findViewById(R.id.album_item_ivMore).performClick();
        pick(searchArtwork("artist The Pebbles"), 0, "artist The Pebbles.png", new File(app.getFilesDir(), "img/ext_artist_The Pebbles.png"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playerDiscChangesTheArtworkOfTheSong() throws Exception {
        LibraryPage songs = playFromSongs("Open Road");
        main.findViewById(R.id.view_control_player_toogle).performClick();
        main.findViewById(R.id.fragment_home_control_player).performClick();
        ImageView disc = AppStart.next(main).findViewById(R.id.imgAlbum);
        disc.performClick();
        // A song's own artwork is saved under its id, unlike the group files named after the album
        // or artist.
        File saved = new File(app.getFilesDir(), "img/" + idOf("Open Road") + ".png");
        int first = pick(artworkGrid("album Gravel"), 1, "album Gravel.jpg", saved);
        // Waits until the player's disc shows the new bitmap, 8 pixels wide, before checking the
        // song's stored path.
        AppStart.waitFor(() -> disc.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) disc.getDrawable()).getBitmap().getWidth() == 8);
        // The current song's album art now points at the saved file, which is why its row on the
        // Songs tab updates too.
        assertEquals(saved.getPath(), app.currentAudio.getAlbumArt());
        AppStart.waitFor(() -> artworkColor(songs, "Open Road", R.id.playlist_local_item_ivIcon) == first);
        disc.performClick();
        int second = pick(artworkGrid("album Gravel"), 0, "album Gravel back.jpg", saved);
        AppStart.waitFor(() -> artworkColor(songs, "Open Road", R.id.playlist_local_item_ivIcon) == second);
    }

    @Test
    public void artworkSearchWithTheServerStoppedShowsAToast() throws Exception {
        // With the artwork server stopped, the search must fail in a handled way: the dialog and a
        // toast both show the failure text.
        AppStart.artworkSearch.stop();
        row(tab(2, AlbumPage.class), "Gravel").findViewById(R.id.album_item_ivMore).performClick();
        searchArtwork(main.getString(R.string.popup_artwork_search_failed));
        assertEquals(main.getString(R.string.popup_artwork_search_failed), ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Lets the dismiss finish on the looper before the test ends.
        AppStart.settle();
    }
}
