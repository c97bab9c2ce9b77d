/*
 * Exercises the app's database through App.database. Playlists are created, renamed, reordered and
 * deleted; favourite songs and paths are toggled; settings are reloaded after a simulated restart;
 * and the history and play-count tables are checked. setUp fills DataHolderNew.listMusicById with
 * three songs, ids 1 to 3, so stored ids resolve to AudioData, and song builds the same values
 * again for comparisons. stored rereads a playlist from the database by id and gives null once it
 * is gone.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.queue.QueueItem;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private App app;
    private PlaylistDao dao;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        dao = app.database.playlistDao();
        // A fresh map for each test, so songs from another test's library load do not resolve
        // here.
        DataHolderNew.listMusicById = new HashMap<>();
        for (long id = 1; id <= 3; id++) {
            DataHolderNew.listMusicById.put(id, song(id));
        }
    }

    private static AudioData song(long id) {
        return new AudioData(id, "song" + id, "artist", "album", "", "", "/music/" + id + ".mp3", 1000, 1, 1, "audio/mpeg");
    }

    private Playlist stored(long id) {
        for (Playlist p : dao.getAll()) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void playlistIsCreatedRenamedFilledReorderedAndDeleted() {
        // As the queue screen creates one: insert first, then add to the live list, then the songs.
        Playlist playlist = new Playlist();
        playlist.setName("Road");
        // insert returns the new row id. The dao is set by hand because save writes through it.
        playlist.id = dao.insert(playlist);
        playlist.dao = dao;
        // Added to the cached list so the deletion further down can be checked against it.
        Playlist.getAll(dao, app).add(playlist);
        playlist.addAudioIds(new long[]{1, 2, 3});
        playlist.name = "Trip";
        playlist.save();
        assertEquals("Trip", stored(playlist.id).getName());

        playlist.saveSongs(new ArrayList<>(Arrays.asList(song(3), song(1), song(2))));
        // saveSongs stores the order of the list it is given (3, 1, 2), not the insertion order 1,
        // 2, 3.
        assertTrue(Arrays.equals(new long[]{3, 1, 2}, stored(playlist.id).getSongArray()));
        assertEquals(Arrays.asList(song(3), song(1), song(2)), stored(playlist.id).getSongs());

        dao.delete(playlist.id);
        assertNull(stored(playlist.id));
        assertFalse(Playlist.getAll(dao, app).contains(playlist));
    }

    @Test
    public void favouritesToggleOnAndOffForSongsAlbumsArtistsAndFolders() {
        Playlist favourites = null;
        for (Playlist p : Playlist.getAll(null, app)) {
            if (p.getName().equals(app.getString(R.string.playlist_name_favorite))) {
                favourites = p;
            }
        }
        favourites.addSong(2);
        favourites.addSong(1);
        // Favourite ids are kept as one string in the order they were added, 2 before 1, joined by
        // a fixed separator. Removing both leaves an empty string.
        assertEquals("2\u00a5\u00a51", dao.getFavoriteIds());
        assertSame(favourites, Playlist.findContaining(song(1)));
        favourites.removeSong(2);
        favourites.removeSong(1);
        assertEquals("", dao.getFavoriteIds());
        assertNull(Playlist.findContaining(song(1)));

        // The playlists stored under ids -1, -2 and -3 take paths as items. Each is reread after
        // every change, so the check sees the database rather than the object in hand.
        for (long id : new long[]{-1, -2, -3}) {
            Playlist list = stored(id);
            list.addItem(app, "/music/rock");
            assertTrue(stored(id).hasItem(app, "/music/rock"));
            assertEquals(1, stored(id).countItems(app));
            list.removeItem(app, "/music/rock");
            assertFalse(stored(id).hasItem(app, "/music/rock"));
        }
    }

    @Test
    public void savedSettingsSurviveARestartOfTheApp() {
        AppSettings settings = AppSettings.getInstance(null);
        settings.setListType(1);
        settings.setItemKey("/music/rock");
        settings.setLastAudioId(42);
        settings.setRepeatMode(2);

        // Closing the database and calling onCreate again stands in for a restart, so getInstance
        // must build a new AppSettings from what was saved.
        app.database.close();
        app.onCreate();

        AppSettings restored = AppSettings.getInstance(null);
        assertNotSame(settings, restored);
        assertEquals(1, restored.listType);
        assertEquals("/music/rock", restored.itemKey);
        assertEquals(2, restored.repeatMode);
        // lastAudioId is checked by parsing the saved settings text directly.
        assertEquals(42, AppSettings.parse(app.database.getSavedSettings()).lastAudioId);
        // Nothing or garbage saved gives the defaults.
        assertEquals(-1, AppSettings.parse(null).lastAudioId);
        assertEquals(4, AppSettings.parse("{not json").listType);
    }

    @Test
    public void historyIsNewestFirstAndPlayRecordsKeepTheirFirstPlayOrder() {
        HistoryDao history = app.database.historyDao();
        // 205 plays with times 1000 to 1204, cycling over songs 1, 2 and 3. History keeps the
        // newest 200, so the first item is time 1204 (i = 204, song 1) and the last is 1005; the
        // five oldest are dropped.
        for (int i = 0; i < 205; i++) {
            history.insert(1 + i % 3, 1000 + i);
        }
        List<QueueItem> items = history.getAll();
        assertEquals(200, items.size());
        assertEquals(1204, items.get(0).getTime());
        assertEquals(song(1), items.get(0).getAudioData());
        assertEquals(1005, items.get(199).getTime());

        RatingDao ratings = app.database.ratingDao();
        // Song 3 is inserted twice, but only one record is kept for it. Two records remain, in
        // first-play order: 3, then 1.
        ratings.insert(new AudioRating(3, 1, 0f, new Date(), ""));
        ratings.insert(new AudioRating(1, 1, 0f, new Date(), ""));
        ratings.insert(new AudioRating(3, 1, 0f, new Date(), ""));
        AudioRating first = AudioRating.load(ratings).get(0);
        first.setPlayCount(5);
        ratings.update(first);
        List<AudioRating> reread = ratings.getAll();
        assertEquals(2, reread.size());
        assertEquals(3, reread.get(0).getAudioId());
        assertEquals(5, reread.get(0).getPlayCount());
        assertEquals(1, reread.get(1).getAudioId());
    }
}
