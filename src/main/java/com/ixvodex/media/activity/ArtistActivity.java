/*
 * Supplies GroupListActivity's hooks for artists. The hooks give the type value 2, the library
 * grouped by artist from DataHolderNew, and an ArtistAdapter whose clicks call back into the
 * inherited openGroup and showGroupMenu. There is no setUpList override, so the list uses whatever
 * layout the parent class sets.
 */
package com.ixvodex.media.activity;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;
import java.util.Map;

import app.adapter.ArtistAdapter;
import app.adapter.MediaClickListener;
import model.FolderInfo;

/**
 * The library's artists, or only the favourite artists (playlist -1).
 */
public class ArtistActivity extends GroupListActivity {

    @Override
    protected int getType() {
        return 2;
    }

    @Override
    protected Map<String, ArrayList<AudioData>> getLibrary() {
        // Each map entry pairs an artist key with that artist's songs.
        return DataHolderNew.getListMusicByArtist();
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<FolderInfo> groups) {
        return new ArtistAdapter(context, groups, new MediaClickListener() {
            @Override
            public void onFolderClick(FolderInfo folderInfo) {
                // Both click kinds go straight to the inherited group methods.
                openGroup(folderInfo);
            }

            @Override
            public void onFolderMoreClick(FolderInfo folderInfo) {
                showGroupMenu(folderInfo);
            }
        });
    }

    @Override
    protected int getTitleId(boolean favoritesOnly) {
        // The favouritesOnly flag picks the title: the favourite artists name, or the normal
        // artist tab title.
        return favoritesOnly ? R.string.playlist_name_favorite_artists : R.string.home_bottom_bar_title_artist;
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.page_empty_artists;
    }
}
