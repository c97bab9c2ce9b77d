/*
 * Lists the PlayingItem queue, showing each audio's display name with its artist or album, and
 * marks the playing row in violet with a visualizer. Each row also shows its selected state and a
 * drag handle. The caller sets playingPosition and running, then calls refresh to rebind every
 * row; neither setter redraws on its own. Pressing the drag handle asks the PlayingListListener to
 * start a drag, and moveItem reorders the list and reports the move. Row and select taps pass
 * positions, not items, to the listener.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.view.VisualizerFake;

import model.PlayingItem;

import java.util.ArrayList;
import java.util.Collections;

public class PlayingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Holds the caller's list by reference, so swaps made by moveItem change the caller's order
     * too.
     */
    private ArrayList<PlayingItem> items = new ArrayList<>();
    private PlayingListListener listener;
    /**
     * Compared with the bind position; it starts at 0, so the first row is highlighted until set.
     * moveItem does not adjust it, so after moving the playing item the caller must supply its new
     * index.
     */
    private int playingPosition = 0;
    private boolean running = false;

    public PlayingListAdapter(Context context, ArrayList<PlayingItem> items, PlayingListListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Adjacent swaps shift every item between from and to by one place and keep their order.
     * Moving 0 to 3 in [A,B,C,D] gives [B,C,D,A]. When from equals to, nothing moves. notifyItemMoved(from, to)
     * runs only after the list holds the new order.
     */
    public void moveItem(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            // Moving 3 to 0 in [A,B,C,D] swaps downward and gives [D,A,B,C].
            for (int i = from; i > to; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }

    /**
     * Only stores the index; rows repaint after refresh or another notify call.
     */
    public void setPlayingPosition(int position) {
        this.playingPosition = position;
    }

    /**
     * Affects only the visualizer of the playing row, and only after a rebind.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        PlayingListHolder holder = (PlayingListHolder) viewHolder;
        PlayingItem item = items.get(i);
        AudioData data = item.getAudioData();
        holder.nameView.setText(data.getDisplayName());
        // TextUtils.isEmpty treats null and "" alike, so either one makes the row show the album
        // instead of the artist.
        holder.artistView.setText(TextUtils.isEmpty(data.getArtist()) ? data.getAlbum() : data.getArtist());
        if (playingPosition == i) {
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.playing_list_violet));
            holder.artistView.setTextColor(ContextCompat.getColor(context, R.color.playing_list_violet));
            holder.visualizerView.setVisibility(View.VISIBLE);
            holder.visualizerView.setRunning(running);
        } else {
            holder.nameView.setTextColor(Color.BLACK);
            holder.artistView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            holder.visualizerView.setVisibility(View.GONE);
            // Stops the visualizer on rows that are not playing, so a reused holder does not keep
            // animating.
            holder.visualizerView.setRunning(false);
        }
        // A new touch listener is attached on every bind, replacing the previous one, and it
        // passes the holder from this bind to onStartDrag.
        holder.dragView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (listener != null) {
                        listener.onStartDrag(viewHolder);
                    }
                }
                // Returns false so the touch is not consumed here, leaving the event to other
                // handlers.
                return false;
            }
        });
        // Both states set the image, so a recycled holder cannot show another item's selection.
        if (item.isSelected()) {
            holder.selectView.setImageResource(R.drawable.playing_list_ic_selected);
        } else {
            holder.selectView.setImageResource(R.drawable.playing_list_ic_unselected);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new PlayingListHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_playing_list_item, viewGroup, false));
    }

    class PlayingListHolder extends RecyclerView.ViewHolder {
        private TextView nameView, artistView;
        private ImageView selectView, dragView;
        private VisualizerFake visualizerView;

        public PlayingListHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the index itself, valid only for the list as it is at tap time.
                    if (getAdapterPosition() >= 0 && getAdapterPosition() < items.size() && listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            nameView = (TextView) itemView.findViewById(R.id.activity_playing_list_item_tvName);
            artistView = (TextView) itemView.findViewById(R.id.activity_playing_list_item_tvArtist);
            selectView = (ImageView) itemView.findViewById(R.id.activity_playing_list_item_ivSelect);
            dragView = (ImageView) itemView.findViewById(R.id.activity_playing_list_item_ivDrag);
            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition() && listener != null) {
                        listener.onSelectClick(getAdapterPosition());
                    }
                }
            });
            visualizerView = (VisualizerFake) itemView.findViewById(R.id.activity_playing_list_item_vf);
            // The select and drag icons keep the same tint for every row, so it is applied once
            // per holder.
            selectView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            dragView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }
}
