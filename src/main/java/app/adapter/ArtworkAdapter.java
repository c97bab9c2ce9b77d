/*
 * Shows artwork images in a grid, one cell per string in urls, and passes a tapped string to the
 * ArtworkClickListener. Each string is either a JPEG data URI, which is decoded to bytes, or a
 * value handed to Glide unchanged. The list starts empty and callers fill it through getUrls(),
 * then notify the adapter themselves.
 */
package app.adapter;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import helper.AppHelper;

import java.util.ArrayList;

public class ArtworkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<String> urls = new ArrayList<>();
    private ArtworkClickListener listener;

    public ArtworkAdapter(Context context) {
        this.context = context;
    }

    /**
     * A listener can be attached after construction; taps before that do nothing.
     */
    public void setListener(ArtworkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ArtworkHolder holder = (ArtworkHolder) viewHolder;
        String url = urls.get(i);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
        // four cells per row
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // With a 1080 px screen width and a 12 px dimension, the height is (1080 - 12) / 4 =
            // 267. It is computed only while the height is still WRAP_CONTENT, so a recycled view
            // keeps its earlier value, and the params object is edited in place.
            params.height = (AppHelper.screenWidth - context.getResources().getDimensionPixelSize(R.dimen._6sdp)) / 4;
        }
        if (url.contains("data:image/jpeg;base64,")) {
            // Removes the prefix and Base64-decodes the remainder, so Glide receives raw image
            // bytes instead of a string.
            byte[] data = Base64.decode(url.replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
            Glide.with(context).load(data).into(holder.imageView);
        } else {
            Glide.with(context).load(url).into(holder.imageView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ArtworkHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_artwork_internet, viewGroup, false));
    }

    /**
     * Returns the adapter's own list, not a copy, so adding to it changes what the adapter shows.
     */
    public ArrayList<String> getUrls() {
        return urls;
    }

    class ArtworkHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public ArtworkHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the string itself, and only when the index from getAdapterPosition() is within the
                    // list and a listener is set.
                    if (getAdapterPosition() >= 0 && urls.size() > getAdapterPosition() && listener != null) {
                        listener.onArtworkClick(urls.get(getAdapterPosition()));
                    }
                }
            });
            imageView = (ImageView) itemView.findViewById(R.id.item_artwork_internet_iv);
        }
    }
}
