/*
 * Binds VideoItem rows showing a title, a thumbnail loaded with Glide, and an info line made of
 * duration and size. A row tap reports the position to VideoClickListener, while the more button
 * reports the VideoItem itself. showPlayIcon is fixed at construction and applied to every holder
 * as it is created. refresh rebinds all rows after the caller changes the list it passed in.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import app.util.FileUtils;
import util.Logger;
import model.VideoItem;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<VideoItem> items = new ArrayList<>();
    /**
     * Read only in the holder constructor, so holders created earlier keep the value they were
     * built with.
     */
    private boolean showPlayIcon = true;
    private VideoClickListener listener;

    public VideoListAdapter(Context context, ArrayList<VideoItem> items, VideoClickListener listener, boolean showPlayIcon) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.showPlayIcon=showPlayIcon;
    }

    /**
     * The adapter uses the caller's list directly, so callers change that list and then call this
     * to redraw all rows.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        VideoHolder videoHolder = (VideoHolder) holder;
        VideoItem v = items.get(position);
        videoHolder.name.setText(v.getTitle());
        // The URI is preferred; the file path is used only when the item has no URI.
        if (v.getUri() != null) {
            // Every bind that uses a URI logs it, so the log grows with scrolling.
            Logger.log(v.getUri().toString());
            Glide.with(context).load(v.getUri()).into(videoHolder.thumbnail);
        } else {
            Glide.with(context).load(v.getPath()).into(videoHolder.thumbnail);
        }

        // The duration is divided by 1000 before the int cast, e.g. 125400 gives 125. The size is
        // formatted separately, and the two parts are joined with " - ".
        videoHolder.info.setText(FileUtils.formatDuration((int)(v.getDuration()/1000)) + " - " + FileUtils.formatSize(v.getSize()));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_video_item, parent, false));
    }

    class VideoHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail, moreButton;
        private TextView name, info;
        private ImageView playIcon;

        public VideoHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is -1 for a detached holder. The size check drops taps on
                    // rows that are gone after the list shrank.
                    if (getAdapterPosition() < 0 || items.size() <= getAdapterPosition()) {
                        return;
                    }
                    if (listener != null ){
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            moreButton = (ImageView) itemView.findViewById(R.id.activity_video_item_ivMore);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() < 0 || items.size() <= getAdapterPosition()) {
                        return;
                    }
                    if (listener != null ){
                        // Unlike the row tap, the more button hands over the VideoItem rather than
                        // its position.
                        listener.onMoreClick(items.get(getAdapterPosition()));
                    }
                }
            });
            thumbnail = (ImageView) itemView.findViewById(R.id.activity_video_item_ivThumbnail);
            name = (TextView) itemView.findViewById(R.id.activity_video_item_tvName);
            info = (TextView) itemView.findViewById(R.id.activity_video_item_tvInfo);
            playIcon = (ImageView) itemView.findViewById(R.id.activity_video_item_ivPlay);
            // Visibility is set once per holder, not per bind, because the flag is the same for
            // every row.
            if (showPlayIcon){
                playIcon.setVisibility(View.VISIBLE);
            }else {
                playIcon.setVisibility(View.GONE);
            }

            name.setTextColor(Color.BLACK);
            info.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

            moreButton.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }
}
