/*
 * Builds the artists list the same way as the albums grid, but in one column and with type 2 fixed
 * both for the groups and for the song list it opens. reload refills the artists list in place
 * from the library's artist map, so the adapter built in the constructor keeps showing it.
 */
package app.theme;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;

import app.adapter.ArtistAdapter;
import app.adapter.MediaClickListener;
import app.home.HomeFragment;
import model.FolderInfo;

/**
 * The Artists tab: the library's artists.
 */
public class ArtistPage extends BasePage {
    private ArrayList<FolderInfo> artists = new ArrayList<>();

    public ArtistPage(Context context, HomeFragment homeFragment) {
        super(context, homeFragment);
        inflatePage(R.layout.page_list, R.string.page_empty_artists);
        ArtistAdapter adapter = new ArtistAdapter(context, artists, new MediaClickListener() {
            @Override
            public void onFolderClick(FolderInfo folderInfo) {
                // The artist's name is the key of the song list.
                openSongList(2, folderInfo.getName());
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

    /**
     * true (the tab was just selected) takes the artists again from the library; false only draws
     * the rows again.
     */
    public void refresh(boolean fromSelection) {
        if (fromSelection) {
            reload();
        } else {
            refresh();
        }
    }

    @Override
    public void reload() {
        // Each group gets type 2, the same value openSongList is given for artists.
        fillGroups(artists, DataHolderNew.getListMusicByArtist(), 2);
        refresh();
    }
}
