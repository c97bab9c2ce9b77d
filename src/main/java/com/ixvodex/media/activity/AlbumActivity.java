/*
 * Supplies GroupListActivity's hooks for albums. The hooks give the type value 3, the library
 * grouped by album from DataHolderNew, an AlbumAdapter whose clicks call back into the inherited
 * openGroup and showGroupMenu, and a two-column grid. The title changes when only favourites are
 * listed.
 */
package com.ixvodex.media.activity;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;
import java.util.Map;

import app.adapter.AlbumAdapter;
import app.adapter.GridSpacingDecoration;
import app.adapter.MediaClickListener;
import model.FolderInfo;

/**
 * The library's albums in a two-column grid, or only the favourite albums (playlist -2).
 */
public class AlbumActivity extends GroupListActivity {

    @Override
    protected int getType() {
        return 3;
    }

    @Override
    protected Map<String, ArrayList<AudioData>> getLibrary() {
        // Each map entry pairs an album key with its songs, as DataHolderNew groups them.
        return DataHolderNew.getListMusicByAlbum();
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<FolderInfo> groups) {
        return new AlbumAdapter(context, groups, new MediaClickListener() {
            @Override
            public void onFolderClick(FolderInfo folderInfo) {
                // Both click kinds go straight to the inherited methods, so this class adds no
                // behaviour of its own.
                openGroup(folderInfo);
            }

            @Override
            public void onFolderMoreClick(FolderInfo folderInfo) {
                showGroupMenu(folderInfo);
            }
        });
    }

    @Override
    protected void setUpList(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        // The spacing decoration goes with the grid; adding it again on a later call would add its
        // spacing again.
        recyclerView.addItemDecoration(new GridSpacingDecoration(context));
    }

    @Override
    protected int getTitleId(boolean favoritesOnly) {
        // The favouritesOnly flag picks the title: the favourite albums name, or the normal album
        // tab title.
        return favoritesOnly ? R.string.playlist_name_favorite_albums : R.string.home_bottom_bar_title_album;
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.page_empty_albums;
    }
}
