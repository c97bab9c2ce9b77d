/*
 * Shows a list of FolderInfo entries as album rows, each with the name, a song count, artwork and
 * a favorite heart. onCreateViewHolder inflates album_item, and the AlbumHolder constructor
 * attaches click handlers and fixed colors once per holder. onBindViewHolder then fills a holder
 * from the entry at its position, so anything that differs per row is set there. Row and
 * more-button taps hand the FolderInfo to the MediaClickListener. The heart edits the favorites
 * playlist (id -2) itself and updates its own icon without a rebind.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.setting.DataHolderNew;

import util.AlbumArtUtil;
import helper.AppHelper;
import model.FolderInfo;
import data.Playlist;

import java.io.File;
import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The empty list here is always replaced by the constructor, which stores the caller's list
     * reference rather than a copy, so later edits by the caller appear at the next bind.
     */
    private ArrayList<FolderInfo> items = new ArrayList<>();
    private App app;
    private MediaClickListener listener;

    public AlbumAdapter(Context context, ArrayList<FolderInfo> items, MediaClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        // Casts the application context to App to reach its database field; an application of any
        // other class makes this cast throw.
        this.app = (App) context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        AlbumHolder holder = (AlbumHolder) viewHolder;
        FolderInfo item = items.get(i);
        holder.titleView.setText(item.getName());
        // Builds the saved-artwork path from the album name as given, so an album named Blue maps
        // to the files directory followed by /img/ext_album_Blue.png.
        String artFile = AppHelper.getContext().getFilesDir().getPath() + "/img/ext_album_" + item.getName() + ".png";
        final File file = new File(artFile);
        // With no cached file, the image comes from the folder-art map keyed by album name. Both
        // branches pass a request for the name's default artwork to thumbnail.
        if (!file.exists()) {
            Glide.with(context)
                    .load(DataHolderNew.getFolderArtByAlbum().get(item.getName()))
                    .thumbnail(Glide.with(context).load(AlbumArtUtil.getDefaultArtwork(item.getName())))
                    .into(holder.thumbnailView);
        } else {
            // A saved file skips Glide's memory cache, so a bind never reuses a bitmap already
            // decoded in memory, while DiskCacheStrategy.ALL leaves disk caching on.
            Glide.with(context)
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .thumbnail(Glide.with(context).load(AlbumArtUtil.getDefaultArtwork(item.getName())))
                    .into(holder.thumbnailView);
        }
        // The count is the size of the entry's song list, then a space and the localized label, so
        // 12 songs show as "12 " followed by that label.
        holder.numberView.setText(item.getSongs().size() + " " + context.getString(R.string.list_audio_playlist_items));
        // Stays null when no playlist has id -2; the loop reads every playlist from the DAO on
        // each bind and keeps the first match.
        Playlist playlist = null;
        // the playlist with id -2 holds the favorite albums
        for (Playlist p : Playlist.getAll(app.database.playlistDao(), context)) {
            if (p.getId() == -2L) {
                playlist = p;
                break;
            }
        }
        // With no favorites playlist the heart is set to GONE, so a recycled holder cannot keep
        // showing a heart from an earlier bind.
        if (playlist != null) {
            holder.favoriteView.setVisibility(View.VISIBLE);
            // Each branch sets both image and tint because holders are reused; setting only one
            // would leave the icon or color of a different album.
            if (playlist.hasItem(context, item.getName())) {
                holder.favoriteView.setImageResource(R.drawable.ic_favorite_white_48dp);
                holder.favoriteView.setColorFilter(App.getInstance().getThemeColor(), PorterDuff.Mode.SRC_IN);
            } else {
                holder.favoriteView.setImageResource(R.drawable.ic_favorite_border_white_48dp);
                holder.favoriteView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            }
        } else {
            holder.favoriteView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new AlbumHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.album_item, viewGroup, false));
    }

    /**
     * Holds one row's views; the listeners created here read getAdapterPosition() at tap time, so
     * they act on whichever entry the holder shows now rather than the one it was built for.
     */
    class AlbumHolder extends RecyclerView.ViewHolder {
        private TextView titleView, numberView;
        private ImageView thumbnailView, moreView, favoriteView;
        private View backgroundView;

        public AlbumHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only when the index from getAdapterPosition() is within the current list and a listener
                    // is set.
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition() && listener != null) {
                        listener.onFolderClick(items.get(getAdapterPosition()));
                    }
                }
            });
            titleView = (TextView) itemView.findViewById(R.id.album_item_tvTitle);
            numberView = (TextView) itemView.findViewById(R.id.album_item_tvNumber);
            favoriteView = (ImageView) itemView.findViewById(R.id.album_item_ivFavorite);
            thumbnailView = (ImageView) itemView.findViewById(R.id.album_item_ivThumbnail);
            moreView = (ImageView) itemView.findViewById(R.id.album_item_ivMore);
            backgroundView = itemView.findViewById(R.id.album_item_bg);
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition() && listener != null) {
                        listener.onFolderMoreClick(items.get(getAdapterPosition()));
                    }
                }
            });
            favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the other taps this needs no listener, because it works on the
                    // playlist directly.
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition()) {
                        Playlist playlist = null;
                        // The playlist is fetched again at tap time instead of reusing the one
                        // found at bind, so the toggle reads current contents.
                        for (Playlist p : Playlist.getAll(app.database.playlistDao(), context)) {
                            if (p.getId() == -2L) {
                                playlist = p;
                                break;
                            }
                        }
                        String name = items.get(getAdapterPosition()).getName();
                        if (playlist != null) {
                            // Toggles membership by name: a listed album is removed and shown as
                            // an accent-tinted outline, an unlisted one is added and shown filled
                            // in the theme color, each with a short toast. The adapter is not
                            // notified; only this view changes.
                            if (playlist.hasItem(context, name)) {
                                favoriteView.setImageResource(R.drawable.ic_favorite_border_white_48dp);
                                playlist.removeItem(context, name);
                                Toast.makeText(context, context.getString(R.string.list_item234_popup_love_msg_remove_album), Toast.LENGTH_SHORT).show();
                                favoriteView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                            } else {
                                favoriteView.setImageResource(R.drawable.ic_favorite_white_48dp);
                                playlist.addItem(context, name);
                                Toast.makeText(context, context.getString(R.string.list_item234_popup_love_msg_add_album), Toast.LENGTH_SHORT).show();
                                favoriteView.setColorFilter(App.getInstance().getThemeColor(), PorterDuff.Mode.SRC_IN);
                            }
                        }
                    }
                }
            });
            // Background, title color and accent tints are the same for every row, so they are set
            // once here instead of in onBindViewHolder.
            backgroundView.setBackgroundResource(R.drawable.album_bg_item_v3);
            titleView.setTextColor(Color.BLACK);
            numberView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            moreView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }
}
