/*
 * Robolectric tests for the search screen. `library` loads a two-song library into the static
 * lists of `DataHolderNew` and adds two history rows. `buildSections` is then called directly to
 * check section order and matches, and a launched activity is checked for expanding the section
 * its position extra names and for saving a submitted query. Both tests call `library` first,
 * because the sections read those statics and the history table.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SearchResultsAdapter;
import app.queue.QueueItem;
import app.search.SearchSection;
import data.Playlist;
import data.PlaylistDao;
import model.FolderInfo;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityNewTest {

    /**
     * Builds a song whose path comes from its id, so id 2 gives /m/2.ogg. Every other field is
     * fixed, so songs differ only in title, artist and album.
     */
    private static AudioData song(long id, String title, String artist, String album) {
        return new AudioData(id, title, artist, album, "", "", "/m/" + id + ".ogg", 1000, 1, 1, "audio/ogg");
    }

    /**
     * Returns an insertion-ordered map holding one key with a one-song list. Callers add more keys
     * with put, and those keys keep their order after the first.
     */
    private static LinkedHashMap<String, ArrayList<AudioData>> group(String key, AudioData song) {
        LinkedHashMap<String, ArrayList<AudioData>> map = new LinkedHashMap<>();
        map.put(key, new ArrayList<>(Arrays.asList(song)));
        return map;
    }

    /**
     * Fills the shared library lists and the history table. It must run before `buildSections` or
     * the activity reads them.
     */
    private void library(App app) {
        AudioData road = song(1, "Open Road", "Road Kings", "Highway");
        AudioData stone = song(2, "Stone Song", "Mia", "Road Atlas");
        DataHolderNew.listMusicAllSorted = new ArrayList<>(Arrays.asList(road, stone));
        DataHolderNew.listMusicById = new HashMap<>();
        DataHolderNew.listMusicById.put(1L, road);
        DataHolderNew.listMusicById.put(2L, stone);
        DataHolderNew.listMusicByArtist = group("Road Kings", road);
        DataHolderNew.listMusicByArtist.put("Mia", new ArrayList<>(Arrays.asList(stone)));
        DataHolderNew.listMusicByAlbum = group("Highway", road);
        DataHolderNew.listMusicByAlbum.put("Road Atlas", new ArrayList<>(Arrays.asList(stone)));
        // Song 2 is inserted before song 1. The first test expects exactly one history match, song
        // 1, even though song 2's album contains "Road".
        app.database.historyDao().insert(2, 1000);
        app.database.historyDao().insert(1, 2000);
    }

    @Test
    public void sectionsComeInTheirFixedOrderWithTheMatchesOfEach() {
        App app = (App) RuntimeEnvironment.getApplication();
        library(app);
        PlaylistDao dao = app.database.playlistDao();
        Playlist trip = new Playlist();
        trip.setName("Road trip");
        // The playlist is stored through the dao and given the returned id. Then the test sets its
        // dao field and adds it to the list that `Playlist.getAll` returns.
        trip.id = dao.insert(trip);
        trip.dao = dao;
        Playlist.getAll(dao, app).add(trip);

        // The query is upper case while every name is mixed case, so the matches below show that
        // matching ignores case.
        ArrayList<SearchSection> sections = SearchActivityNew.buildSections(app, "ROAD");

        // The five sections come in this order: library songs, playlists, albums, artists,
        // history. Only song 1 is a library match, because the title "Stone Song" lacks "road"
        // even though its album has it.
        assertEquals(5, sections.size());
        assertEquals(app.getString(R.string.home_bottom_bar_title_library), sections.get(0).getTitle());
        assertEquals(1, sections.get(0).getTotalCount());
        assertEquals(1L, ((AudioData) sections.get(0).getItem(0)).getId());
        assertEquals(1, sections.get(1).getTotalCount());
        assertEquals("Road trip", ((Playlist) sections.get(1).getItem(0)).getName());
        // Only "Road Atlas" matches among albums, since "Highway" lacks "road". The test expects
        // album folders to carry type 3 and artist folders type 2.
        FolderInfo album = (FolderInfo) sections.get(2).getItem(0);
        assertEquals(1, sections.get(2).getTotalCount());
        assertEquals("Road Atlas", album.getName());
        assertEquals(3, album.getType());
        FolderInfo artist = (FolderInfo) sections.get(3).getItem(0);
        assertEquals(1, sections.get(3).getTotalCount());
        assertEquals("Road Kings", artist.getName());
        assertEquals(2, artist.getType());
        assertEquals(app.getString(R.string.home_bottom_bar_title_history), sections.get(4).getTitle());
        assertEquals(1, sections.get(4).getTotalCount());
        assertEquals(1L, ((QueueItem) sections.get(4).getItem(0)).getAudioData().getId());
    }

    @Test
    public void positionExpandsItsSectionAndASubmittedQueryIsKept() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        library(app);
        // The position extra 3 names the section index to expand. setup drives the activity
        // through create, start and resume.
        SearchActivityNew activity = Robolectric.buildActivity(SearchActivityNew.class,
                new Intent(app, SearchActivityNew.class).putExtra("position", 3)).setup().get();
        EditText query = (EditText) activity.findViewById(R.id.search_screen_etQuery);

        query.setText("stone");
        // The query is submitted through the editor's search action, which the test expects to add
        // it to the recents.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // `sections` is read straight from the adapter field, so these expanded flags are the ones
        // the activity set from the position extra.
        ArrayList<SearchSection> sections = ((SearchResultsAdapter) ((RecyclerView) activity
                .findViewById(R.id.search_screen_rcResults)).getAdapter()).sections;
        assertTrue(sections.get(3).expanded);
        assertFalse(sections.get(0).expanded);
        // Recents are saved as JSON in searchRecent.txt under the app files dir. The exact string
        // means "stone" is the only entry and the JSON has no whitespace.
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "searchRecent.txt").toPath()),
                StandardCharsets.UTF_8);
        assertEquals("{\"recents\":[\"stone\"]}", saved);
    }
}
