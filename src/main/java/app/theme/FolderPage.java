/*
 * Builds the folders list: a FolderAdapter over the folders list, which reload refills in place
 * from the library's folder map with type 1. A folder is opened by its path, whereas albums and
 * artists are opened by name. The more button opens the shared folder menu.
 */
package app.theme;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;

import app.adapter.FolderActionListener;
import app.adapter.FolderAdapter;
import app.home.HomeFragment;
import model.FolderInfo;

/**
 * The Folders tab: the folders that hold the library's songs.
 */
public class FolderPage extends BasePage {
    private ArrayList<FolderInfo> folders = new ArrayList<>();

    public FolderPage(Context context, HomeFragment homeFragment) {
        super(context, homeFragment);
        inflatePage(R.layout.page_list, R.string.page_empty_folders);
        FolderAdapter adapter = new FolderAdapter(context, folders, 1, new FolderActionListener() {
            @Override
            public void onFolderClick(FolderInfo folderInfo) {
                openSongList(1, folderInfo.getPath());
            }

            @Override
            public void onFolderMoreClick(FolderInfo folderInfo) {
                showFolderMenu(folderInfo);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        reload();
    }

    @Override
    public void reload() {
        // Each call builds new FolderInfo objects, so any selected flag set on the previous ones
        // does not carry over.
        fillGroups(folders, DataHolderNew.getListMusicByFolder(), 1);
        refresh();
    }
}
