/*
 * Builds the shared screen for a group list. onCreate reads the favourites flag, sets the title
 * and empty text from the subclass, and hands one ArrayList, groups, to the subclass's adapter.
 * Every onResume and data refresh runs reload. reload finds the favourites playlist when it is
 * needed, refills that same list through fillGroups, tells the adapter, and shows or hides the
 * empty text. Subclasses only supply the type, library, adapter and strings, and their clicks come
 * back through openGroup and showGroupMenu.
 */
package com.ixvodex.media.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.media.AudioData;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import app.theme.BasePage;
import base.BaseActivity;
import data.Playlist;
import model.FolderInfo;
import popup.PopupHelper;

/**
 * The full-screen list of the library's albums (AlbumActivity), artists (ArtistActivity) or
 * folders (FolderActivity), as on the home pages. With the extra "favoritePlaylist" = true it
 * shows only the groups kept in the matching favourites playlist. A row opens its songs in
 * ListMusicActivity; its more button opens the group menu.
 */
abstract class GroupListActivity extends BaseActivity {
    /**
     * Shared with the adapter for the activity's life. It is refilled in place and never replaced,
     * so the adapter always sees the current rows.
     */
    protected final ArrayList<FolderInfo> groups = new ArrayList<>();
    protected RecyclerView recyclerView;
    private TextView emptyView;
    private boolean favoritesOnly;

    /** 1 folder, 2 artist, 3 album: FolderInfo's type and ListMusicActivity's "type". */
    protected abstract int getType();

    /** The library's groups of this type, from DataHolderNew. */
    protected abstract Map<String, ArrayList<AudioData>> getLibrary();

    protected abstract RecyclerView.Adapter<?> createAdapter(ArrayList<FolderInfo> groups);

    protected abstract int getTitleId(boolean favoritesOnly);

    protected abstract int getEmptyTextId();

    /** A plain list; AlbumActivity shows a grid. */
    protected void setUpList(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public View getActionBarView() {
        return findViewById(R.id.simple_list_actionbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        favoritesOnly = getIntent().getBooleanExtra("favoritePlaylist", false);
        ((TextView) findViewById(R.id.simple_list_tvTitle)).setText(getTitleId(favoritesOnly));
        emptyView = (TextView) findViewById(R.id.simple_list_tvEmpty);
        // Favourites mode uses one common empty text whatever the type; otherwise the subclass
        // chooses it.
        emptyView.setText(favoritesOnly ? R.string.simple_list_empty_favorites : getEmptyTextId());
        findViewById(R.id.simple_list_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.simple_list_rcView);
        setUpList(recyclerView);
        // The adapter is set here, before the first onResume, because reload calls getAdapter() on
        // it and would get null without one.
        recyclerView.setAdapter(createAdapter(groups));
    }

    /** Favourites may have changed in the song list or a menu, so the groups are taken again. */
    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDataRefresh() {
        reload();
    }

    protected void reload() {
        Playlist favorites = null;
        if (favoritesOnly) {
            // -1 holds the favourite artists, -2 the albums and -3 the folders.
            long favoritesId = getType() == 2 ? -1 : getType() == 3 ? -2 : -3;
            for (Playlist p : Playlist.getAll(application.database.playlistDao(), context)) {
                if (p.getId() == favoritesId) {
                    favorites = p;
                    break;
                }
            }
        }
        // Outside favourites mode favorites stays null and is ignored, because fillGroups only
        // filters when favoritesOnly is true.
        fillGroups(context, groups, getLibrary(), getType(), favoritesOnly, favorites);
        recyclerView.getAdapter().notifyDataSetChanged();
        // Visibility is decided after filtering, so a favourites list that removes every group
        // shows the empty text.
        emptyView.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills groups with one FolderInfo of the type per library group, in the library's order; with
     * favoritesOnly, only those whose key the favourites playlist holds (none without it).
     */
    static void fillGroups(Context context, ArrayList<FolderInfo> groups, Map<String, ArrayList<AudioData>> library,
                           int type, boolean favoritesOnly, Playlist favorites) {
        BasePage.fillGroups(groups, library, type);
        // favoritesOnly is part of the loop condition, so the loop never runs outside favourites
        // mode and the full library list stays.
        for (Iterator<FolderInfo> it = groups.iterator(); favoritesOnly && it.hasNext(); ) {
            if (favorites == null || !favorites.hasItem(context, it.next().getPath())) {
                it.remove();
            }
        }
    }

    protected void openGroup(FolderInfo folder) {
        Intent intent = new Intent(context, ListMusicActivity.class);
        intent.putExtra("type", getType());
        // ListMusicActivity receives the type together with the group's path, its library map key,
        // as "name".
        intent.putExtra("name", folder.getPath());
        startActivity(intent);
    }

    protected void showGroupMenu(FolderInfo folder) {
        PopupHelper.showFolderPicker(true, context, folder, recyclerView, new PopupHelper.FolderPickerListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onUpdated() {
                // Only the rows are redrawn here. The group list is taken again in onClose, when
                // the menu is done.
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onClose() {
                reload();
            }
        });
    }
}
