/*
 * Runs a live library search: every text change calls search, which either shows the recent list
 * or rebuilds all five result sections through buildSections. It hands the sections to
 * SearchResultsAdapter and carries over each section's expanded state. The recents are loaded once
 * in onCreate from JSON with Gson and held in memory; saveQuery updates that copy, rewrites the
 * file and refreshes its adapter. Clicks come back through the adapter listeners: songs and
 * history play through playFrom, while playlists and groups open ListMusicActivity. The more
 * buttons open PopupHelper menus whose callbacks search again or redraw.
 */
package com.ixvodex.media.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import app.adapter.RecentSearchAdapter;
import app.adapter.RecentSearchListener;
import app.adapter.SearchResultListener;
import app.adapter.SearchResultsAdapter;
import app.data.SearchRecents;
import app.queue.QueueItem;
import app.search.SearchSection;
import app.util.FileUtils;
import base.BaseActivity;
import data.Playlist;
import model.FolderInfo;
import playback.PlaybackControl;
import popup.PopupHelper;
import util.Logger;

/**
 * Searches the library as the query is typed: songs, playlists, albums, artists and played songs,
 * in that order (the order SearchResultsAdapter and HomeFragment.toPageIndex rely on). The extra
 * "position" (0-4) is the section shown expanded. With no query it shows the recent searches,
 * kept in files/searchRecent.txt; a query is saved when it is submitted or one of its results is
 * opened.
 */
public class SearchActivityNew extends BaseActivity implements SearchResultListener, RecentSearchListener {

    private EditText queryView;
    private ImageView clearView;
    private RecyclerView recentView;
    private RecyclerView resultView;
    private RecentSearchAdapter recentAdapter;
    private SearchResultsAdapter resultsAdapter;
    private SearchRecents recents;
    /**
     * Section index from the "position" extra, or -1 when absent so that no section starts
     * expanded. Only the first set of results uses it.
     */
    private int expandedSection;

    @Override
    public View getActionBarView() {
        return findViewById(R.id.search_screen_actionbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_screen);
        expandedSection = getIntent().getIntExtra("position", -1);
        queryView = (EditText) findViewById(R.id.search_screen_etQuery);
        clearView = (ImageView) findViewById(R.id.search_screen_ivClear);
        recentView = (RecyclerView) findViewById(R.id.search_screen_rcRecent);
        resultView = (RecyclerView) findViewById(R.id.search_screen_rcResults);

        // Loaded before the adapter is built, because RecentSearchAdapter is given the recents
        // list itself, which saveQuery later changes in place.
        recents = readRecents(getRecentsFile());
        recentAdapter = new RecentSearchAdapter(context, recents.recents, this);
        recentView.setLayoutManager(new LinearLayoutManager(context));
        recentView.setAdapter(recentAdapter);
        resultsAdapter = new SearchResultsAdapter(context);
        resultsAdapter.setListener(this);
        resultView.setLayoutManager(new LinearLayoutManager(context));
        resultView.setAdapter(resultsAdapter);

        findViewById(R.id.search_screen_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, so search switches back to the recent
                // list without a separate call.
                queryView.setText("");
            }
        });
        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke rebuilds all sections from scratch; nothing is cached between
                // queries.
                search();
            }
        });
        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so the system handles them as usual. Only the
                // search key saves the query and hides the keyboard.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                saveQuery();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(queryView.getWindowToken(), 0);
                return true;
            }
        });
    }

    /** Playlists and the history may have changed on another screen. */
    @Override
    protected void onResume() {
        super.onResume();
        search();
    }

    @Override
    public void onDataRefresh() {
        search();
    }

    private void search() {
        String query = queryView.getText().toString().trim();
        // The query is trimmed first, so a query made only of spaces counts as empty and shows the
        // recents.
        clearView.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        if (query.isEmpty()) {
            recentView.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);
            // The recent list may have gained a query while results were shown, so it is redrawn
            // each time it comes back.
            recentAdapter.notifyDataSetChanged();
            return;
        }
        ArrayList<SearchSection> sections = buildSections(context, query);
        // The sections keep the expansion the user gave them; the first results expand "position".
        for (int i = 0; i < sections.size(); i++) {
            // Both lists always hold five sections, so index i names the same section in each.
            // Example: opened with position 2, the first query expands only albums; if the user
            // then collapses albums and expands songs, later queries keep that choice.
            sections.get(i).expanded = resultsAdapter.sections.isEmpty() ? i == expandedSection
                    : resultsAdapter.sections.get(i).expanded;
        }
        resultsAdapter.sections = sections;
        resultsAdapter.notifyDataSetChanged();
        recentView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
    }

    /**
     * The five sections for the query: songs by title, playlists by name, albums, artists, and the
     * played songs by title (newest first). Names are compared accent- and case-free.
     */
    static ArrayList<SearchSection> buildSections(Context context, String query) {
        // The query is normalised once here. matches normalises each name and checks that it
        // contains this key anywhere, not only at the start.
        String key = FileUtils.normalizeText(query, true, true);
        ArrayList<AudioData> songs = new ArrayList<>();
        // Songs follow the order of listMusicAllSorted, so the results keep the library sort.
        for (AudioData audio : DataHolderNew.listMusicAllSorted) {
            if (matches(audio.getDisplayName(), key)) {
                songs.add(audio);
            }
        }
        ArrayList<Playlist> playlists = new ArrayList<>();
        for (Playlist playlist : Playlist.getAll(null, context)) {
            if (matches(playlist.getName(), key)) {
                playlists.add(playlist);
            }
        }
        ArrayList<QueueItem> history = new ArrayList<>();
        for (QueueItem item : App.getInstance().database.historyDao().getAll()) {
            // History entries whose song is gone (null AudioData) are left out here, and playFrom
            // and the click handlers skip them too.
            if (item.getAudioData() != null && matches(item.getAudioData().getDisplayName(), key)) {
                history.add(item);
            }
        }
        ArrayList<SearchSection> sections = new ArrayList<>();
        // The adding order fixes the section indices 0-4 that playFrom(0, …), playFrom(4, …) and
        // the position extra rely on.
        sections.add(new SearchSection(context.getString(R.string.home_bottom_bar_title_library), songs));
        sections.add(new SearchSection(context.getString(R.string.home_bottom_bar_title_playlist), playlists));
        sections.add(new SearchSection(context.getString(R.string.home_bottom_bar_title_album),
                groups(DataHolderNew.getListMusicByAlbum(), 3, key)));
        sections.add(new SearchSection(context.getString(R.string.home_bottom_bar_title_artist),
                groups(DataHolderNew.getListMusicByArtist(), 2, key)));
        sections.add(new SearchSection(context.getString(R.string.home_bottom_bar_title_history), history));
        return sections;
    }

    /**
     * Makes one FolderInfo per map entry whose key matches, in the map's own iteration order. Each
     * keeps the entry's song list and the given type.
     */
    private static ArrayList<FolderInfo> groups(Map<String, ArrayList<AudioData>> library, int type, String key) {
        ArrayList<FolderInfo> groups = new ArrayList<>();
        for (Map.Entry<String, ArrayList<AudioData>> entry : library.entrySet()) {
            if (matches(entry.getKey(), key)) {
                FolderInfo folder = new FolderInfo(entry.getKey(), entry.getValue());
                folder.setType(type);
                groups.add(folder);
            }
        }
        return groups;
    }

    private static boolean matches(String name, String key) {
        return FileUtils.normalizeText(name, true, true).contains(key);
    }

    private File getRecentsFile() {
        // Uses the app's private files directory, so the recents are kept per install and need no
        // storage permission.
        return new File(getFilesDir().getPath() + "/searchRecent.txt");
    }

    private static SearchRecents readRecents(File file) {
        SearchRecents read = null;
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // Gson fills the recents field from the JSON object that saveQuery writes.
                read = new Gson().fromJson(reader, SearchRecents.class);
            } catch (Exception e) {
                Logger.error("read recent searches", e);
            }
        }
        // A missing file, a read or parse failure, or an empty file all end here with an empty
        // list, so callers never get null.
        if (read == null) {
            read = new SearchRecents();
        }
        if (read.recents == null) {
            read.recents = new ArrayList<>();
        }
        return read;
    }

    /** Puts the current query first in the recent searches, once, and saves them. */
    private void saveQuery() {
        String query = queryView.getText().toString().trim();
        if (query.isEmpty()) {
            return;
        }
        // Removing first keeps each query once. Example: recents [rock, jazz] with query jazz
        // become [jazz, rock]; a new query pop then gives [pop, jazz, rock].
        recents.recents.remove(query);
        recents.recents.add(0, query);
        // The whole object is rewritten on each save.
        FileUtils.writeText(getRecentsFile(), new Gson().toJson(recents));
        recentAdapter.notifyDataSetChanged();
    }

    /** Plays the songs of a section (songs or history) from the clicked row. */
    private void playFrom(int section, Object clicked) {
        // section is 0 for songs or 4 for history. The queue is built from all of that section's
        // rows, not only the clicked song.
        SearchSection rows = resultsAdapter.sections.get(section);
        ArrayList<Long> ids = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < rows.getTotalCount(); i++) {
            Object item = rows.getItem(i);
            // History rows hold QueueItems and song rows hold AudioData. Any other row type would
            // fail this cast, so only those two sections may be passed.
            AudioData song = item instanceof QueueItem ? ((QueueItem) item).getAudioData() : (AudioData) item;
            if (song == null) {
                continue;
            }
            // Compared by identity, so clicked must be the very object from the row. The index
            // counts only songs kept so far, so skipped rows don't shift it. Example: rows [A,
            // gone, B] with B clicked give ids [A, B] and index 1. If clicked isn't found,
            // playback starts at 0.
            if (item == clicked) {
                index = ids.size();
            }
            ids.add(song.getId());
        }
        long[] queue = new long[ids.size()];
        for (int i = 0; i < queue.length; i++) {
            queue[i] = ids.get(i);
        }
        // The whole section becomes the play queue, started at index.
        PlaybackControl.playAll(context, queue, index);
    }

    private void openSongList(int type, String key) {
        Intent intent = new Intent(context, ListMusicActivity.class);
        intent.putExtra("type", type);
        // For playlists the type is 0 and the name is the playlist id as text; for groups they are
        // the group's type and key.
        intent.putExtra("name", key);
        startActivity(intent);
    }

    private final PopupHelper.SongMenuListener songMenuListener = new PopupHelper.SongMenuListener() {
        @Override
        public void onRefresh() {
            // After a menu change only the rows are redrawn; the sections stay as they were.
            resultsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onRemoveFromPlaylist() {
        }

        @Override
        public void onDelete() {
            // A deleted song must leave the results, so they are rebuilt.
            search();
        }
    };

    @Override
    public void onRecentSearchClick(String query) {
        // setText fires the text watcher, which runs the search; the cursor is then moved to the
        // end.
        queryView.setText(query);
        queryView.setSelection(queryView.getText().length());
    }

    @Override
    public void onAudioClick(AudioData audioData) {
        // Opening a result counts as using the query, so it is saved like a submitted one.
        saveQuery();
        playFrom(0, audioData);
    }

    @Override
    public void onAudioMoreClick(AudioData audioData) {
        PopupHelper.showSongMenu(context, audioData, resultView, songMenuListener, false);
    }

    @Override
    public void onPlaylistClick(Playlist playlist) {
        saveQuery();
        openSongList(0, String.valueOf(playlist.getId()));
    }

    @Override
    public void onPlaylistMoreClick(final Playlist playlist) {
        PopupHelper.showPlaylistPicker(false, context, playlist, resultView, new PopupHelper.PlaylistPickerListener() {
            @Override
            public void onPlaylistSelected(long playlistId) {
                // The favourite artist, album and folder lists (-1, -2, -3) take groups, the others songs.
                Intent intent = new Intent(context, playlistId < 0 ? AddItem234Activity.class : AddSongActivity.class);
                intent.putExtra("playlistId", playlistId);
                startActivity(intent);
            }

            @Override
            public void onAddNewPlaylist() {
                showRenameDialog(playlist);
            }

            @Override
            public void onCancel() {
                // The playlist was deleted.
                search();
            }
        });
    }

    /** Renames the playlist; a blank name keeps the dialog open. */
    private void showRenameDialog(final Playlist playlist) {
        final EditText nameInput = new EditText(context);
        nameInput.setSingleLine(true);
        nameInput.setText(playlist.getName());
        // The positive button gets no listener here. Its own listener is set after show(), because
        // getButton returns null before then and a builder listener would always close the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.play_list_edit_local)
                .setView(nameInput)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString();
                if (TextUtils.isEmpty(name.trim())) {
                    Toast.makeText(context, R.string.play_list_add_et_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name is saved untrimmed; only the blank check trims it.
                playlist.setName(name);
                playlist.save();
                dialog.dismiss();
                // The results are rebuilt, so a renamed playlist that no longer matches the query
                // leaves them.
                search();
            }
        });
    }

    @Override
    public void onFolderClick(FolderInfo folderInfo) {
        saveQuery();
        // Albums and artists open with the type buildSections gave them, 3 or 2, and with their
        // key as the name.
        openSongList(folderInfo.getType(), folderInfo.getPath());
    }

    @Override
    public void onFolderMoreClick(FolderInfo folderInfo) {
        PopupHelper.showFolderPicker(true, context, folderInfo, resultView, new PopupHelper.FolderPickerListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onUpdated() {
                resultsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onClose() {
                // When the menu closes the sections are rebuilt; onUpdated only redraws the rows.
                search();
            }
        });
    }

    @Override
    public void onQueueItemClick(QueueItem queueItem) {
        // A history entry whose song is gone does nothing and does not save the query.
        if (queueItem.getAudioData() != null) {
            saveQuery();
            playFrom(4, queueItem);
        }
    }

    @Override
    public void onQueueItemMoreClick(QueueItem queueItem) {
        if (queueItem.getAudioData() != null) {
            PopupHelper.showSongMenu(context, queueItem.getAudioData(), resultView, songMenuListener, false);
        }
    }
}
