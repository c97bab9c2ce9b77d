/*
 * Binds AudioData entries into rows that show a title, an artist, a thumbnail and a duration. The
 * layoutType given at construction decides two things: whether the artist text gets a trailing "
 * >", and whether the artist view gets a click handler. Every click handler checks that the
 * position is valid and that a listener is set. It then passes the AudioData object itself to one
 * of AudioActionListener's three callbacks: audio, artist or more.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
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
import util.AlbumArtUtil;

import java.io.File;
import java.util.ArrayList;

public class PlaylistLocalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<AudioData> items = new ArrayList<>();
    private AudioActionListener listener;
    /**
     * The layout type is fixed at construction and read both in onBindViewHolder and in the holder
     * constructor, which keeps the artist text and the artist click behaviour in step.
     */
    private int layoutType;
    public PlaylistLocalAdapter(int layoutType,Context context, ArrayList<AudioData> items, AudioActionListener listener) {
        this.context = context;
        this.layoutType=layoutType;
        this.listener=listener;
        this.items=items;
    }
    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of failing.
        if (items==null){
            return 0;
        }
        return items.size();
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        PlaylistLocalHolder playlistHolder=(PlaylistLocalHolder)holder;
        AudioData audio=items.get(position);
        // A null entry returns before any view is set, so the row keeps what the recycled holder
        // last showed.
        if (audio==null){
            return;
        }
        // When there is no display name, the last segment of the data path is used, e.g.
        // "/music/a/song.mp3" shows as "song.mp3".
        if (TextUtils.isEmpty(audio.getDisplayName())) {
            playlistHolder.title.setText(new File(audio.getData()).getName());
        } else {
            playlistHolder.title.setText(audio.getDisplayName());
        }
        // Layout type 2 shows the artist as plain text, others as a link.
        if (layoutType!=2){
            playlistHolder.artist.setText(audio.getArtist()+ " >");
        }else {
            playlistHolder.artist.setText(audio.getArtist());
        }
        AlbumArtUtil.loadThumbnail(context,audio,playlistHolder.thumbnail,context.getResources().getDimensionPixelSize(R.dimen.list_all_thumbnail_size));
        // The duration is divided by 1000 before formatting, e.g. 215000 becomes 215. Integer
        // division drops the remainder, so 215999 also gives 215.
        playlistHolder.duration.setText(FileUtils.formatDuration(audio.getDuration()/1000));
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PlaylistLocalHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_local_item,parent,false));
    }

    class PlaylistLocalHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail,moreButton;
        private TextView title,artist,duration;
        public PlaylistLocalHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition()<0|| items.size()<=getAdapterPosition()){
                        return;
                    }
                    if (listener==null){
                        return;
                    }
                    // The item is looked up again at click time by current position, so the
                    // listener gets whatever entry now sits at that row.
                    listener.onAudioClick(items.get(getAdapterPosition()));
                }
            });
            
            thumbnail=(ImageView)itemView.findViewById(R.id.playlist_local_item_ivIcon);
            title=(TextView)itemView.findViewById(R.id.playlist_local_item_tvTitle);
            artist=(TextView)itemView.findViewById(R.id.playlist_local_item_tvArtist);
            // For layout type 2 no listener is attached, so artist taps do nothing there.
            if (layoutType!=2) {
                artist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0 || items.size() <= getAdapterPosition()) {
                            return;
                        }
                        if (listener == null) {
                            return;
                        }
                        listener.onArtistClick(items.get(getAdapterPosition()));
                    }
                });
            }
            moreButton=(ImageView)itemView.findViewById(R.id.playlist_local_item_ivMore);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition()<0|| items.size()<=getAdapterPosition()){
                        return;
                    }
                    if (listener==null){
                        return;
                    }
                    listener.onMoreClick(items.get(getAdapterPosition()));
                }
            });
            duration=(TextView)itemView.findViewById(R.id.playlist_local_item_tvTime);

            title.setTextColor(Color.BLACK);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            artist.setTextColor(ContextCompat.getColor(context,R.color.colorAccent));
            moreButton.setColorFilter(ContextCompat.getColor(context,R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            // The duration view is forced visible here rather than left to the layout's default.
            duration.setVisibility(View.VISIBLE);
        }
    }
}
