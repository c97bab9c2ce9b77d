/*
 * Shows a list of queue items, each row with a thumbnail and title taken from the item's audio
 * data and a timestamp formatted from the item's time. Row taps and taps on the more button go to
 * AudioClickListener as an adapter position, not as the item. The constructor keeps the caller's
 * list reference, so any change the caller makes to that list shows up on the next bind.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.media.AudioData;
import app.util.FileUtils;
import app.queue.QueueItem;
import util.AlbumArtUtil;

import java.util.ArrayList;

public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The empty list set here is replaced in the constructor, so it only matters if a subclass
     * reads the field earlier.
     */
    private ArrayList<QueueItem> items = new ArrayList<>();
    private AudioClickListener listener;

    public AudioListAdapter(Context context, ArrayList<QueueItem> items, AudioClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The cast works because onCreateViewHolder only ever creates AudioHolder instances.
        AudioHolder audioHolder = (AudioHolder) holder;
        QueueItem q = items.get(position);
        AudioData data = q.getAudioData();
        // Without audio data the row falls back to the default song icon and an empty title.
        // Clearing the title matters because holders are recycled and would otherwise keep the
        // previous row's text.
        if (data != null) {
            // The thumbnail size is read from a dimension resource in pixels on every bind and
            // passed to the loader.
            AlbumArtUtil.loadThumbnail(context, data, audioHolder.thumbnail, context.getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size));
            audioHolder.title.setText(data.getDisplayName());
        } else {
            audioHolder.thumbnail.setImageResource(R.drawable.ext_ic_song);
            audioHolder.title.setText("");
        }
        // The timestamp is set whether or not audio data exists, because it comes from the queue
        // item itself.
        audioHolder.description.setText(FileUtils.formatDate(q.getTime(),"yyyy-MM-dd HH:mm:ss"));

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AudioHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_normal_item, parent, false));
    }

    class AudioHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        private TextView description;
        private ImageView moreButton;

        public AudioHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns -1 while the holder is detached or waiting for
                    // layout. The size check drops taps on rows that no longer exist after the
                    // list shrank.
                    if (getAdapterPosition() < 0 || items.size() <= getAdapterPosition()) {
                        return;
                    }
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }

                }
            });
            title = (TextView) itemView.findViewById(R.id.row_normal_item_tvTitle);
            description = (TextView) itemView.findViewById(R.id.row_normal_item_tvDes);
            thumbnail = (ImageView) itemView.findViewById(R.id.row_normal_item_ivIcon);
            moreButton = (ImageView) itemView.findViewById(R.id.row_normal_item_ivMore);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() < 0 || items.size() <= getAdapterPosition()) {
                        return;
                    }
                    if (listener != null) {
                        listener.onMoreClick(getAdapterPosition());
                    }
                }
            });
            moreButton.setImageResource(R.drawable.ext_ic_more_preset);

            // Styling is the same for every row, so it is set once when the holder is created
            // rather than on each bind.
            title.setTextColor(Color.BLACK);
            description.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            moreButton.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }
}
