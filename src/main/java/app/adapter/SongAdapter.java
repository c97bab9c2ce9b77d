/*
 * Binds each PlayingItem of a list the caller owns to a row with a title, artist, thumbnail and a
 * checkbox that mirrors the item's selected flag. The adapter changes only that flag, in place in
 * the shared list, so the caller reads the choices from its own list. The caller calls refresh
 * after it changes the list itself.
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

import com.ixvodex.media.media.AudioData;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;

import model.PlayingItem;
import util.AlbumArtUtil;

/**
 * Song rows with a tick (AddSongActivity). A tap on a row flips its item's selected flag and
 * reports the tick's place to the listener, which flies a thumbnail from there.
 */
public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<PlayingItem> items;
    private SongItemAnimationListener listener;

    public SongAdapter(Context context, ArrayList<PlayingItem> items, SongItemAnimationListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /** Draws the rows again after the list or the ticks changed. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_song, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SongHolder holder = (SongHolder) viewHolder;
        PlayingItem item = items.get(position);
        AudioData audio = item.getAudioData();
        holder.titleView.setText(audio.getDisplayName());
        holder.artistView.setText(audio.getArtist());
        // Set on every bind because holders are reused; without it a recycled row would keep the
        // previous song's tick.
        holder.checkBox.setChecked(item.isSelected());
        AlbumArtUtil.loadThumbnail(context, audio, holder.thumbnailView,
                context.getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size));
    }

    class SongHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailView;
        private TextView titleView, artistView;
        private CheckBox checkBox;

        SongHolder(final View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.item_add_song_ivThumbnail);
            titleView = (TextView) itemView.findViewById(R.id.item_add_song_tvTitle);
            artistView = (TextView) itemView.findViewById(R.id.item_add_song_tvArtist);
            checkBox = (CheckBox) itemView.findViewById(R.id.item_add_song_cb);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is -1 while the row is being removed or before a pending
                    // layout, and the list may have shrunk since the bind, so such taps are
                    // ignored.
                    if (getAdapterPosition() < 0 || getAdapterPosition() >= items.size()) {
                        return;
                    }
                    PlayingItem item = items.get(getAdapterPosition());
                    item.setSelected(!item.isSelected());
                    // The whole row takes the tap, so the checkbox is set here to follow the flag.
                    checkBox.setChecked(item.isSelected());
                    if (listener != null) {
                        // Checkbox x and y are relative to the row, and row x and y are relative
                        // to the list. A checkbox at (40, 10) in a row at (0, 480) sits at (40,
                        // 490) in the list. The call happens on both ticking and unticking.
                        listener.onItemChecked(item, checkBox.getX(), checkBox.getY(), itemView.getX(), itemView.getY());
                    }
                }
            });
        }
    }
}
