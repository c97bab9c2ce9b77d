/*
 * Binds FolderInfo entries to artist rows showing the name, song count, round artwork and a
 * favorite heart. Artwork comes from a saved PNG under the files directory when one exists for the
 * artist name, otherwise from the folder-art map keyed by artist. The heart reflects and toggles
 * membership in the playlist with id -1. ArtistHolder wires taps once: row and more taps go to the
 * MediaClickListener with the entry, while the heart writes to the playlist directly.
 * onBindViewHolder resets every per-row state because holders are recycled between artists.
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
import com.bumptech.glide.request.RequestOptions;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.setting.DataHolderNew;

import util.AlbumArtUtil;
import helper.AppHelper;
import model.FolderInfo;
import data.Playlist;

import java.io.File;
import java.util.ArrayList;

public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Always replaced in the constructor by the caller's list, held by reference, so the caller
     * and adapter share one list.
     */
    private ArrayList<FolderInfo> items = new ArrayList<>();
    private App app;
    private MediaClickListener listener;

    public ArtistAdapter(Context context, ArrayList<FolderInfo> items, MediaClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        // The cast to App gives access to the database; it throws if the application object is of
        // another class.
        this.app = (App) context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ArtistHolder holder = (ArtistHolder) viewHolder;
        final FolderInfo item = items.get(i);
        holder.titleView.setText(item.getName());
        // An artist named Nina maps to the files directory followed by /img/ext_artist_Nina.png;
        // the ext_artist_ prefix keeps it apart from an album file of the same name.
        String artFile = AppHelper.getContext().getFilesDir().getPath() + "/img/ext_artist_" + item.getName() + ".png";
        final File file = new File(artFile);
        // With no cached file, the image comes from the folder-art map keyed by artist name. Both
        // the main request and the default-artwork request given to thumbnail get RequestOptions.circleCropTransform(), so a
        // change to one should be made to both.
        if (!file.exists()) {
            Glide.with(context)
                    .load(DataHolderNew.getFolderArtByArtist().get(item.getName()))
                    .apply(RequestOptions.circleCropTransform())
                    .thumbnail(Glide.with(context).load(AlbumArtUtil.getDefaultArtwork(item.getName())).apply(RequestOptions.circleCropTransform()))
                    .into(holder.thumbnailView);
        } else {
            // For a saved file, Glide's memory cache is skipped so no in-memory bitmap is reused,
            // while disk caching stays on with DiskCacheStrategy.ALL.
            Glide.with(context)
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .apply(RequestOptions.circleCropTransform())
                    .thumbnail(Glide.with(context).load(AlbumArtUtil.getDefaultArtwork(item.getName())).apply(RequestOptions.circleCropTransform()))
                    .into(holder.thumbnailView);
        }
        // Shows the song-list size, a space and the localized label, for example "7 " followed by
        // that label for seven songs.
        holder.numberView.setText(item.getSongs().size() + " " + context.getString(R.string.list_audio_playlist_items));
        // Remains null if no playlist has id -1; every bind reads all playlists from the DAO and
        // stops at the first match.
        Playlist playlist = null;
        // the playlist with id -1 holds the favorite artists
        for (Playlist p : Playlist.getAll(app.database.playlistDao(), context)) {
            if (p.getId() == -1L) {
                playlist = p;
                break;
            }
        }
        // The heart is shown only when that playlist exists; otherwise it is GONE, which also
        // clears it from a recycled holder.
        if (playlist != null) {
            holder.favoriteView.setVisibility(View.VISIBLE);
            // Image and tint are both set in each branch so a reused holder never keeps another
            // artist's heart state.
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
        return new ArtistHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.artist_item, viewGroup, false));
    }

    /**
     * Listeners are attached once per holder and resolve the entry through getAdapterPosition()
     * when tapped, not through the position used at creation.
     */
    class ArtistHolder extends RecyclerView.ViewHolder {
        private TextView titleView, numberView;
        /**
         * Here the background is an ImageView, filled with setImageResource below rather than a
         * background resource.
         */
        private ImageView backgroundView, thumbnailView, moreView, favoriteView;

        public ArtistHolder(View itemView) {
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
            // The artist layout is looked up with the album_item view ids for title, count, heart,
            // thumbnail and more button; only the background uses an artist_item id.
            titleView = (TextView) itemView.findViewById(R.id.album_item_tvTitle);
            numberView = (TextView) itemView.findViewById(R.id.album_item_tvNumber);
            favoriteView = (ImageView) itemView.findViewById(R.id.album_item_ivFavorite);
            backgroundView = (ImageView) itemView.findViewById(R.id.artist_item_bg);
            thumbnailView = (ImageView) itemView.findViewById(R.id.album_item_ivThumbnail);
            moreView = (ImageView) itemView.findViewById(R.id.album_item_ivMore);
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same bounds and listener guard as the row tap, passing the entry to
                    // onFolderMoreClick.
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition() && listener != null) {
                        listener.onFolderMoreClick(items.get(getAdapterPosition()));
                    }
                }
            });
            favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No listener check here; the heart tap works on the playlist itself.
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition()) {
                        Playlist playlist = null;
                        // Looks up the favorites playlist again at tap time so the toggle uses its
                        // current contents, not the state seen at bind.
                        for (Playlist p : Playlist.getAll(app.database.playlistDao(), context)) {
                            if (p.getId() == -1L) {
                                playlist = p;
                                break;
                            }
                        }
                        String name = items.get(getAdapterPosition()).getName();
                        if (playlist != null) {
                            // A listed artist is removed and shown as an accent outline; an
                            // unlisted one is added and shown filled in the theme color. A toast
                            // follows in each case, and only this view is updated, with no adapter
                            // notify.
                            if (playlist.hasItem(context, name)) {
                                favoriteView.setImageResource(R.drawable.ic_favorite_border_white_48dp);
                                playlist.removeItem(context, name);
                                Toast.makeText(context, context.getString(R.string.list_item234_popup_love_msg_remove_artist), Toast.LENGTH_SHORT).show();
                                favoriteView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                            } else {
                                favoriteView.setImageResource(R.drawable.ic_favorite_white_48dp);
                                playlist.addItem(context, name);
                                Toast.makeText(context, context.getString(R.string.list_item234_popup_love_msg_add_artist), Toast.LENGTH_SHORT).show();
                                favoriteView.setColorFilter(App.getInstance().getThemeColor(), PorterDuff.Mode.SRC_IN);
                            }
                        }
                    }
                }
            });
            // Styling that never varies by row is applied once when the holder is created.
            backgroundView.setImageResource(R.drawable.artist_item_bg_v3);
            titleView.setTextColor(Color.BLACK);
            numberView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            moreView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }
}
