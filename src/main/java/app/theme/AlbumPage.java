/*
 * Builds the albums grid. The constructor inflates the shared page layout, wires an AlbumAdapter
 * to the albums list and fills that list from the library's album map. reload refills the list in
 * place, so the adapter never needs a new one, while refresh only redraws it. A row tap opens the
 * song list with the sourceType given at construction, and the more button opens the shared folder
 * menu.
 */
package app.theme;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;

import app.adapter.AlbumAdapter;
import app.adapter.GridSpacingDecoration;
import app.adapter.MediaClickListener;
import app.home.HomeFragment;
import model.FolderInfo;

/**
 * The Albums tab: a two-column grid of the library's albums.
 */
public class AlbumPage extends BasePage {
    private int sourceType;
    private ArrayList<FolderInfo> albums = new ArrayList<>();

    public AlbumPage(Context context, int sourceType, HomeFragment homeFragment) {
        super(context, homeFragment);
        this.sourceType = sourceType;
        // Must come before any use of recyclerView, which it assigns.
        inflatePage(R.layout.page_list, R.string.page_empty_albums);
        AlbumAdapter adapter = new AlbumAdapter(context, albums, new MediaClickListener() {
            @Override
            public void onFolderClick(FolderInfo folderInfo) {
                openSongList(AlbumPage.this.sourceType, folderInfo.getName());
            }

            @Override
            public void onFolderMoreClick(FolderInfo folderInfo) {
                showFolderMenu(folderInfo);
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.addItemDecoration(new GridSpacingDecoration(context));
        recyclerView.setAdapter(adapter);
        reload();
    }

    /**
     * true (the tab was just selected) takes the albums again from the library, so new artwork and
     * counts show; false only draws the rows again.
     */
    public void refresh(boolean fromSelection) {
        if (fromSelection) {
            reload();
        } else {
            // Calls the inherited no-argument refresh, not this overload.
            refresh();
        }
    }

    @Override
    public void reload() {
        fillGroups(albums, DataHolderNew.getListMusicByAlbum(), sourceType);
        refresh();
    }
}
