/*
 * Shows the playlists from Playlist.getAll in a TrackAdapter, with an add row above them. refresh
 * is overridden to copy that shared list into the page's own list before redrawing, so every
 * redraw picks up playlists made elsewhere, the constructor's redraw included. The add row and the
 * rename entry of a row's menu both go through showNameDialog, which inserts or saves and then
 * refreshes.
 */
package app.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixvodex.media.app.App;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;

import app.adapter.ItemActionListener;
import app.adapter.TrackAdapter;
import app.home.HomeFragment;
import data.Playlist;
import data.PlaylistDao;
import popup.PopupHelper;

/**
 * The Playlists tab: the favourite lists and the user's playlists, with a row that creates a new
 * playlist.
 */
public class PlaylistPage extends BasePage {
    /**
     * Receives the playlist id picked in a row's menu.
     */
    private OnPlaylistClickListener listener;
    private ArrayList<Playlist> playlists = new ArrayList<>();
    private TextView addView;

    public PlaylistPage(Context context, OnPlaylistClickListener listener, HomeFragment homeFragment) {
        super(context, homeFragment);
        this.listener = listener;
        inflatePage(R.layout.page_playlist, R.string.page_empty_playlists);
        // The page_playlist layout supplies this view alongside the ids inflatePage looks up.
        addView = (TextView) findViewById(R.id.page_playlist_tvAdd);
        addView.setTextColor(App.getInstance().getThemeColor());
        addView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameDialog(null);
            }
        });
        TrackAdapter adapter = new TrackAdapter(context, playlists, new ItemActionListener() {
            @Override
            public void onItemClick(Playlist playlist) {
                openSongList(0, String.valueOf(playlist.getId()));
            }

            @Override
            public void onMoreClick(View anchor, final Playlist playlist) {
                PopupHelper.showPlaylistPicker(false, getContext(), playlist, anchor, new PopupHelper.PlaylistPickerListener() {
                    @Override
                    public void onPlaylistSelected(long playlistId) {
                        PlaylistPage.this.listener.onPlaylistClick(playlistId);
                    }

                    @Override
                    public void onAddNewPlaylist() {
                        // In this menu, onAddNewPlaylist renames the playlist the menu was opened
                        // for, because showNameDialog receives that playlist rather than null.
                        showNameDialog(playlist);
                    }

                    @Override
                    public void onCancel() {
                        // The playlist was deleted.
                        refresh();
                    }
                });
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        refresh();
    }

    @Override
    public void applyTheme() {
        addView.setTextColor(App.getInstance().getThemeColor());
        // super tints the empty text and refreshes, which reloads the playlists too.
        super.applyTheme();
    }

    /**
     * Takes the playlists again from the shared list, which other screens add to.
     */
    @Override
    public void refresh() {
        playlists.clear();
        playlists.addAll(Playlist.getAll(null, getContext()));
        super.refresh();
    }

    /**
     * Asks for a name: with null it creates a playlist, otherwise it renames this one. A blank name
     * keeps the dialog open.
     */
    private void showNameDialog(final Playlist playlist) {
        final EditText nameInput = new EditText(getContext());
        nameInput.setSingleLine(true);
        if (playlist != null) {
            nameInput.setText(playlist.getName());
        }
        // The positive button gets no listener here; its real listener is set after show(),
        // because getButton returns the button only once the dialog is shown. Replacing the
        // listener also stops the automatic dismiss.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(playlist == null ? R.string.play_list_add_local : R.string.play_list_edit_local)
                .setView(nameInput)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString();
                // The name is trimmed only for this check: three spaces are refused, but a name
                // typed with spaces around it is stored as typed.
                if (TextUtils.isEmpty(name.trim())) {
                    Toast.makeText(getContext(), R.string.play_list_add_et_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (playlist == null) {
                    PlaylistDao dao = App.getInstance().database.playlistDao();
                    Playlist created = new Playlist();
                    created.setName(name);
                    // insert's return value becomes the new playlist's id, and the dao is kept on
                    // the object as well.
                    created.id = dao.insert(created);
                    created.dao = dao;
                    // Added to the list Playlist.getAll returns, which the refresh below copies
                    // from.
                    Playlist.getAll(dao, getContext()).add(created);
                    Toast.makeText(getContext(), getContext().getString(R.string.list_audio_library_popup_created_playlist) + " " + name,
                            Toast.LENGTH_SHORT).show();
                } else {
                    playlist.setName(name);
                    // Renamed in place on the shared object, then saved.
                    playlist.save();
                }
                dialog.dismiss();
                refresh();
            }
        });
    }
}
