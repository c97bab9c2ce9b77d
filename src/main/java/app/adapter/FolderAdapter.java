/*
 * Shows a list of FolderInfo entries in a RecyclerView, one row per folder with its name, song
 * count and a heart for favorites. The constructor finds the favorites playlist once and keeps it
 * in favoriteFolder. onBindViewHolder reads that playlist to draw each heart, and the holder's
 * heart click writes to it, so both share one Playlist object. Row and overflow clicks go to the
 * FolderActionListener with the FolderInfo at the clicked position. The folders list is kept by
 * reference, so the caller's list and this adapter see the same entries.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;

import java.io.File;
import java.util.ArrayList;

import model.FolderInfo;
import data.Playlist;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The empty list is replaced by the constructor's argument; every bind and every click index
     * check reads this list.
     */
    private ArrayList<FolderInfo> folders = new ArrayList<>();
    private Context context;
    private App app;
    private FolderActionListener listener;
    /**
     * Stays null when no playlist has id -3; then bind blanks every heart and heart clicks do
     * nothing.
     */
    private Playlist favoriteFolder = null;

    /**
     * The application context must be an App, or the cast throws. Playlist.getAll is scanned only
     * here, so a favorites playlist created after construction is not seen by this adapter.
     */
    public FolderAdapter(Context context, ArrayList<FolderInfo> folders, final int listType, FolderActionListener listener) {
        this.folders = folders;
        this.context = context;
        app = (App) context.getApplicationContext();
        this.listener = listener;

        // The playlist with id -3 holds the favorite folders.
        for (Playlist p : Playlist.getAll(app.database.playlistDao(), context)) {
            if (p.getId() == -3L) {
                favoriteFolder = p;
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }


    /**
     * Wires click listeners and fixed colors once per inflated view, while the row content is set
     * on bind. As an inner class, its listeners read folders, listener and favoriteFolder from the
     * adapter at click time.
     */
    class FolderHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView artistView;
        private ImageView thumbnailView;
        private ImageView moreView;
        private ImageView favoriteView;

        public FolderHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored unless getAdapterPosition() is a valid index into folders.
                    if (getAdapterPosition() >= 0 && folders.size() > getAdapterPosition()) {
                        if (listener != null) {
                            listener.onFolderClick(folders.get(getAdapterPosition()));
                        }
                    }
                }
            });

            titleView = view.findViewById(R.id.list_audio_file_library_item_tvTitle);

            artistView = view.findViewById(R.id.list_audio_file_library_item_tvArtist);
            thumbnailView = view.findViewById(R.id.list_audio_file_library_item_ivThumbnail);
            moreView = view.findViewById(R.id.list_audio_file_library_item_ivMore);
            favoriteView = view.findViewById(R.id.list_audio_file_library_item_ivFavorite);

            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same position check as the row click keeps a stale position from
                    // reaching get().
                    if (getAdapterPosition() >= 0 && folders.size() > getAdapterPosition()) {
                        if (listener != null) {
                            listener.onFolderMoreClick(folders.get(getAdapterPosition()));
                        }
                    }
                }
            });

            // These colors are the same for every row, so they are set once per holder; the heart
            // tint is reset per row on bind.
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            artistView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            moreView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            favoriteView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            thumbnailView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);

            // Toggles the folder in the favorites playlist.
            favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() >= 0 && folders.size() > getAdapterPosition()) {
                        FolderInfo folder = folders.get(getAdapterPosition());
                        String path = folder.getPath();
                        // Whether to add or remove is decided by hasItem at click time, not by the
                        // icon currently shown.
                        if (favoriteFolder != null) {
                            if (favoriteFolder.hasItem(context, path)) {
                                favoriteView.setImageResource(R.drawable.ic_favorite_border_white_48dp);
                                favoriteView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                                favoriteFolder.removeItem(context, path);
                                Toast.makeText(context, context.getString(R.string.list_item234_popup_love_msg_remove_folder), Toast.LENGTH_SHORT).show();
                            } else {
                                favoriteView.setImageResource(R.drawable.ic_favorite_white_48dp);
                                // The theme color marks a favorite and the accent color marks a
                                // non-favorite, the same pairing used in onBindViewHolder, so
                                // click and bind agree.
                                favoriteView.setColorFilter(App.getInstance().getThemeColor(), PorterDuff.Mode.SRC_IN);
                                favoriteFolder.addItem(context, path);
                                Toast.makeText(context, context.getString(R.string.list_item234_popup_love_msg_add_folder), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FolderHolder holder = (FolderHolder) viewHolder;
        FolderInfo folder = folders.get(position);
        // getName gives the last path segment, e.g. /storage/Music/Rock shows Rock. A path that no
        // longer exists keeps its row but gets an empty title.
        if (new File(folder.getPath()).exists()) {
            holder.titleView.setText(new File(folder.getPath()).getName());
        } else {
            holder.titleView.setText("");
        }
        holder.thumbnailView.setImageResource(R.drawable.ext_ic_song_folder);
        // Subtitle is the song count, a space and the label, e.g. 12 songs gives "12 " plus the
        // label string.
        holder.artistView.setText(folder.getSongs().size() + " " + context.getString(R.string.list_audio_playlist_items));

        // Without a favorites playlist the heart image is cleared and the return skips the state
        // check; the heart's click listener stays but does nothing.
        if (favoriteFolder == null) {
            holder.favoriteView.setImageDrawable(null);
            return;
        }

        if (favoriteFolder.hasItem(context, folder.getPath())) {
            holder.favoriteView.setImageResource(R.drawable.ic_favorite_white_48dp);
            holder.favoriteView.setColorFilter(App.getInstance().getThemeColor(), PorterDuff.Mode.SRC_IN);
        } else {
            holder.favoriteView.setImageResource(R.drawable.ic_favorite_border_white_48dp);
            holder.favoriteView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false, so the parent only supplies layout params and RecyclerView adds
        // the view itself.
        return new FolderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_folder_item, parent, false));
    }
}
