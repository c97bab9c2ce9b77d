/*
 * Verifies that AlbumActivity lists every album in DataHolderNew.listMusicByAlbum by default and,
 * when started with the favoritePlaylist extra, only the album names stored in playlist -2. Albums
 * are seeded directly into the static holder, and favourites are added through Playlist.addItem on
 * playlists read from the app database.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import data.Playlist;

@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {

    private static ArrayList<AudioData> songs(long id) {
        return new ArrayList<>(Arrays.asList(new AudioData(id, "song " + id, "artist", "album", "", "", "/m/" + id + ".ogg",
                1000, 1, 1, "audio/ogg")));
    }

    /**
     * Searches Playlist.getAll for the given id; playlists -1 and -2 must already exist, and a
     * missing one fails the test with an AssertionError instead of a null pointer later.
     */
    private static Playlist playlist(App app, long id) {
        for (Playlist p : Playlist.getAll(app.database.playlistDao(), app)) {
            if (p.getId() == id) {
                return p;
            }
        }
        throw new AssertionError("no playlist " + id);
    }

    @Test
    public void favouriteAlbumsShowOnlyTheAlbumsOfPlaylistMinus2() {
        App app = (App) RuntimeEnvironment.getApplication();
        LinkedHashMap<String, ArrayList<AudioData>> albums = new LinkedHashMap<>();
        albums.put("Gravel", songs(1));
        albums.put("Night Notes", songs(2));
        albums.put("Stones", songs(3));
        // The holder is filled and both playlists are edited before either activity is built, so
        // both screens start from this data.
        DataHolderNew.listMusicByAlbum = albums;
        playlist(app, -2).addItem(app, "Stones");
        // The favourite artists must not leak into the album screen.
        playlist(app, -1).addItem(app, "Gravel");

        AlbumActivity all = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        AlbumActivity favorites = Robolectric.buildActivity(AlbumActivity.class,
                new Intent(app, AlbumActivity.class).putExtra("favoritePlaylist", true)).setup().get();

        assertEquals(3, all.groups.size());
        assertEquals(1, favorites.groups.size());
        assertEquals("Stones", favorites.groups.get(0).getName());
        assertEquals(3, favorites.groups.get(0).getType());
    }
}
