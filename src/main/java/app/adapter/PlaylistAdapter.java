/*
 * Shows PlaylistItem rows with the name, a fixed folder icon and the count of the item's videos.
 * Row and more-button taps send the item to the PlaylistClickListener. Styling that is the same
 * for every row is applied once in the PlaylistHolder constructor, and onBindViewHolder sets only
 * the texts and icon.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import model.PlaylistItem;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Replaced in the constructor by the caller's list, kept by reference rather than copied.
     */
    private ArrayList<PlaylistItem> items = new ArrayList<>();
    private Context context;
    private PlaylistClickListener listener;

    public PlaylistAdapter(Context context, ArrayList<PlaylistItem> items, PlaylistClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        PlaylistHolder holder = (PlaylistHolder) viewHolder;
        PlaylistItem item = items.get(i);
        holder.titleView.setText(item.getName());
        // Every row gets the same icon; its accent tint comes from the color filter set once in
        // the holder.
        holder.thumbnailView.setImageResource(R.drawable.ext_ic_song_folder);
        // The count is getVideos().size() followed by a space and the localized label, so five
        // videos show as "5 " plus that label.
        holder.sizeView.setText(item.getVideos().size() + " " + context.getString(R.string.list_audio_playlist_items_item));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new PlaylistHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_video_home_item, viewGroup, false));
    }

    class PlaylistHolder extends RecyclerView.ViewHolder {
        private TextView titleView, sizeView;
        private ImageView thumbnailView, moreView;

        public PlaylistHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index from getAdapterPosition() is checked against zero and the current list size before
                    // use. A click on a row whose item has gone does nothing, and so does a click
                    // with no listener.
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition() && listener != null) {
                        listener.onPlaylistClick(items.get(getAdapterPosition()));
                    }
                }
            });
            titleView = (TextView) itemView.findViewById(R.id.list_video_home_tvName);
            sizeView = (TextView) itemView.findViewById(R.id.list_video_home_tvSize);
            thumbnailView = (ImageView) itemView.findViewById(R.id.list_video_home_ivThumbnail);
            moreView = (ImageView) itemView.findViewById(R.id.list_video_home_ivMore);
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the same position and listener guard as the row tap, passing the item
                    // to onPlaylistMoreClick.
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition() && listener != null) {
                        listener.onPlaylistMoreClick(items.get(getAdapterPosition()));
                    }
                }
            });
            titleView.setTextColor(Color.BLACK);
            // Sets 14 sp in code, which takes the place of any size the layout gives the title.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            sizeView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            moreView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            // The filter stays on the view, so it also tints the icon set later in
            // onBindViewHolder.
            thumbnailView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }
}
