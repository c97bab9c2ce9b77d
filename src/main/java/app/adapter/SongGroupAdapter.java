/*
 * Binds each FolderInfo of a list the caller owns to a row with a title, song count, thumbnail and
 * a checkbox that mirrors its selected flag. A tap flips that flag in place and then reports to
 * the ItemAnimationListener. The thumbnail depends on the group type: folders get a fixed icon,
 * while albums and artists get a saved file when one exists and otherwise the library's art, each
 * over a default artwork thumbnail.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.io.File;
import java.util.ArrayList;

import model.FolderInfo;
import util.AlbumArtUtil;

/**
 * Album (type 3), artist (2) or folder (1) rows with their song count and a tick bound to the
 * group's selected flag (AddItem234Activity). A tap flips the flag and reports the tick's place to
 * the listener.
 */
public class SongGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<FolderInfo> items;
    private ItemAnimationListener listener;

    public SongGroupAdapter(Context context, ArrayList<FolderInfo> items, ItemAnimationListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_group, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        GroupHolder holder = (GroupHolder) viewHolder;
        FolderInfo item = items.get(position);
        // A folder's key is its path; only the last segment is shown.
        holder.titleView.setText(item.getType() == 1 ? new File(item.getPath()).getName() : item.getName());
        // The count is the size of the group's song list, so a group of 12 songs shows 12 followed
        // by the items label.
        holder.countView.setText(item.getSongs().size() + " " + context.getString(R.string.list_audio_playlist_items));
        holder.checkBox.setChecked(item.isSelected());
        if (item.getType() == 1) {
            // Cancels any Glide load still pending on this recycled view, which would otherwise
            // replace the folder icon when it finished.
            Glide.with(context).clear(holder.thumbnailView);
            holder.thumbnailView.setImageResource(R.drawable.ext_ic_song_folder);
            return;
        }
        // The artwork picked from the menu (files/img/ext_album_<name>.png or ext_artist_) comes
        // before the library's.
        String prefix = item.getType() == 3 ? "/img/ext_album_" : "/img/ext_artist_";
        // The group name goes into the file name unchanged.
        File file = new File(context.getFilesDir().getPath() + prefix + item.getName() + ".png");
        if (file.exists()) {
            // The memory cache is skipped, so each bind decodes the image again instead of reusing
            // a copy kept in memory.
            Glide.with(context)
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .thumbnail(Glide.with(context).load(AlbumArtUtil.getDefaultArtwork(item.getName())))
                    .into(holder.thumbnailView);
        } else {
            // Looked up by the group's name, in the album art table for type 3 and in the artist
            // art table for any other type that reaches here.
            String art = item.getType() == 3 ? DataHolderNew.getFolderArtByAlbum().get(item.getName())
                    : DataHolderNew.getFolderArtByArtist().get(item.getName());
            // The default artwork for the name is loaded as a thumbnail request and shown while
            // the main image loads.
            Glide.with(context)
                    .load(art)
                    .thumbnail(Glide.with(context).load(AlbumArtUtil.getDefaultArtwork(item.getName())))
                    .into(holder.thumbnailView);
        }
    }

    class GroupHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailView;
        private TextView titleView, countView;
        private CheckBox checkBox;

        GroupHolder(final View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.item_add_group_ivThumbnail);
            titleView = (TextView) itemView.findViewById(R.id.item_add_group_tvTitle);
            countView = (TextView) itemView.findViewById(R.id.item_add_group_tvCount);
            checkBox = (CheckBox) itemView.findViewById(R.id.item_add_group_cb);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A position of -1, or one beyond a list that has shrunk, means the row is on
                    // its way out, so the tap is ignored.
                    if (getAdapterPosition() < 0 || getAdapterPosition() >= items.size()) {
                        return;
                    }
                    FolderInfo item = items.get(getAdapterPosition());
                    item.setSelected(!item.isSelected());
                    // The row, not the checkbox, takes the tap, so the checkbox is set to follow
                    // the flag.
                    checkBox.setChecked(item.isSelected());
                    if (listener != null) {
                        // The report is sent on both ticking and unticking, with the checkbox's
                        // offsets in the row and the row's offsets in the list.
                        listener.onItemAnimate(item, checkBox.getX(), checkBox.getY(), itemView.getX(), itemView.getY());
                    }
                }
            });
        }
    }
}
