/*
 * Supplies GroupListActivity with the folder parts: type 1, the songs grouped by folder from
 * DataHolderNew, a FolderAdapter, and the folder titles and empty text. Row and more-button clicks
 * go back to the base class's openGroup and showGroupMenu. The base class does the loading,
 * favourites filtering and refreshing.
 */
package com.ixvodex.media.activity;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;
import java.util.Map;

import app.adapter.FolderActionListener;
import app.adapter.FolderAdapter;
import model.FolderInfo;

/**
 * The folders that hold the library's songs, or only the favourite folders (playlist -3).
 */
public class FolderActivity extends GroupListActivity {

    @Override
    protected int getType() {
        return 1;
    }

    @Override
    protected Map<String, ArrayList<AudioData>> getLibrary() {
        return DataHolderNew.getListMusicByFolder();
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<FolderInfo> groups) {
        // The adapter is handed the base class's groups list itself, so reload's in-place refills
        // appear once reload calls notifyDataSetChanged.
        return new FolderAdapter(context, groups, 1, new FolderActionListener() {
            @Override
            public void onFolderClick(FolderInfo folderInfo) {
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
        return favoritesOnly ? R.string.playlist_name_favorite_folders : R.string.home_bottom_bar_title_folder;
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.page_empty_folders;
    }
}
