/*
 * Supplies the shared parts of each home tab. Subclasses call inflatePage in their constructor and
 * then attach a layout manager and adapter to recyclerView. refresh redraws from the data the page
 * already holds and shows or hides the empty text by the adapter's count. reload is the hook
 * subclasses override to rebuild that data first; by default it only redraws. Row actions reuse
 * openSongList and showFolderMenu, and fillGroups turns a library map into group rows.
 */
package app.theme;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.activity.ListMusicActivity;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;
import java.util.Map;

import app.home.HomeFragment;
import model.FolderInfo;
import popup.PopupHelper;

/**
 * One page of the home pager: a list with an empty-state text. Drags on the list slide the home
 * toolbar. HomeFragment creates each page once and keeps it for the life of the fragment.
 */
public abstract class BasePage extends RelativeLayout {

    /**
     * sourceType follows AppSettings.listType: 0 playlist (key = its id or "$$$"), 1 folder (key =
     * path), 2 artist, 3 album, 4 all songs (key unused).
     */
    public interface OnAudioClickListener {
        /**
         * LibraryPage passes an empty key for its songs.
         */
        void onAudioClick(AudioData audio, int sourceType, String key);
    }

    protected HomeFragment homeFragment;
    /**
     * Null until setOnAudioClickListener is called; LibraryPage checks it for null before use.
     */
    protected OnAudioClickListener onAudioClickListener;
    /**
     * Null until inflatePage runs, and every method below reads it.
     */
    protected RecyclerView recyclerView;
    protected TextView emptyView;

    public BasePage(Context context, HomeFragment homeFragment) {
        super(context);
        this.homeFragment = homeFragment;
    }

    /**
     * Inflates the page layout, which has page_rcView and page_tvEmpty, into this page.
     */
    protected void inflatePage(int layoutId, int emptyTextId) {
        // attachToRoot is true, so the layout's views become children of this page and the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.page_rcView);
        emptyView = (TextView) findViewById(R.id.page_tvEmpty);
        emptyView.setText(emptyTextId);
        emptyView.setTextColor(App.getInstance().getThemeColor());
        // The list gets the drag only once it scrolls (a row takes the down event), which
        // handleToolbarDrag allows for. It never consumes the event.
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return homeFragment.handleToolbarDrag(event);
            }
        });
    }

    public void setOnAudioClickListener(OnAudioClickListener listener) {
        this.onAudioClickListener = listener;
    }

    /**
     * Re-tints with the theme colour; the rows that use it are drawn again.
     */
    public void applyTheme() {
        emptyView.setTextColor(App.getInstance().getThemeColor());
        refresh();
    }

    /**
     * Draws the rows again from the data the page holds.
     */
    public void refresh() {
        // With no adapter yet there is nothing to redraw, but the empty text is still updated.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateEmptyView();
    }

    /**
     * Builds the data again from the library or the database.
     */
    public void reload() {
        refresh();
    }

    protected void updateEmptyView() {
        // A page with no adapter counts as empty.
        boolean empty = recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the song list of a playlist (type 0, key = id), folder (1), artist (2) or album (3).
     */
    protected void openSongList(int type, String key) {
        Intent intent = new Intent(getContext(), ListMusicActivity.class);
        // The extras go under the keys type and name. For a playlist the name extra holds the id
        // as text, and for a folder it holds the path.
        intent.putExtra("type", type);
        intent.putExtra("name", key);
        getContext().startActivity(intent);
    }

    /**
     * The menu of an album, artist or folder row.
     */
    protected void showFolderMenu(FolderInfo folder) {
        PopupHelper.showFolderPicker(true, getContext(), folder, recyclerView, new PopupHelper.FolderPickerListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onUpdated() {
                // onUpdated only redraws the rows. onClose rebuilds them through reload, which a
                // subclass may override to read the library again.
                refresh();
            }

            @Override
            public void onClose() {
                reload();
            }
        });
    }

    /**
     * Fills groups with one FolderInfo of the given type per library group, in the library's order.
     */
    public static void fillGroups(ArrayList<FolderInfo> groups, Map<String, ArrayList<AudioData>> library, int type) {
        // The list is cleared and refilled in place, so an adapter that already holds it sees the
        // new rows. A map of Rock to two songs and Jazz to one, with type 3, gives two album
        // groups in the map's iteration order. An empty map leaves the list empty, and the empty
        // text shows after refresh.
        groups.clear();
        for (Map.Entry<String, ArrayList<AudioData>> entry : library.entrySet()) {
            FolderInfo folder = new FolderInfo(entry.getKey(), entry.getValue());
            folder.setType(type);
            groups.add(folder);
        }
    }
}
