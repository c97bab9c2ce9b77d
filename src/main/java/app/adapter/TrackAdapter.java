/*
 * Lists Playlist rows in a RecyclerView, each with a name, an item count and a thumbnail, and
 * passes row and overflow clicks to an ItemActionListener. onBindViewHolder chooses the thumbnail
 * by playlist id. Ids -1, -2, -3 and 1 get a fixed drawable. Any other id tries its cover path,
 * then its stored cover bitmap, then the first song's artwork through AlbumArtUtil, then a default
 * icon. That choice decides whether the accent tint is kept. Each holder remembers its last
 * cover-path target, so a rebind can cancel a load still in flight.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;

import data.Playlist;
import transform.CircleTransform;
import util.AlbumArtUtil;

public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Playlist> playlists = new ArrayList<>();
    private Context context;

    /**
     * True shows the overflow icon on each bound row; false sets it to GONE so it takes no space.
     */
    private boolean moreVisible = true;

    private ItemActionListener listener;

    public TrackAdapter(Context context, ArrayList<Playlist> playlists, ItemActionListener listener) {
        this.playlists = playlists;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }


    class TrackHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView artistView;
        private ImageView thumbnailView;
        private ImageView moreView;
        /**
         * Set only by a cover-path load; other thumbnail loads go straight into the ImageView and
         * are not stored. It survives rebinding so the next bind can cancel it.
         */
        private CustomTarget<Drawable> coverTarget;

        public TrackHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click is dropped unless getAdapterPosition() lies within playlists, so a value left over
                    // from a removed row never reaches get().
                    if (getAdapterPosition() >= 0 && playlists.size() > getAdapterPosition()) {
                        if (listener != null) {
                            listener.onItemClick(playlists.get(getAdapterPosition()));
                        }
                    }
                }
            });
            titleView = view.findViewById(R.id.list_audio_file_library_item_tvTitle);
            artistView = view.findViewById(R.id.list_audio_file_library_item_tvArtist);
            thumbnailView = view.findViewById(R.id.list_audio_file_library_item_ivThumbnail);
            moreView = view.findViewById(R.id.list_audio_file_library_item_ivMore);

            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same position guard as the row click; the clicked icon view is passed along
                    // with the playlist.
                    if (getAdapterPosition() >= 0 && playlists.size() > getAdapterPosition()) {
                        if (listener != null) {
                            listener.onMoreClick(view, playlists.get(getAdapterPosition()));
                        }
                    }
                }
            });

            // Identical for every row, so these are set once per holder rather than on each bind.
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            artistView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            moreView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final TrackHolder holder = (TrackHolder) viewHolder;
        final Playlist playlist = playlists.get(position);
        // A cover still loading for the row this holder showed before must not land on this one.
        // A finished cover is left alone: its image may still be on screen.
        if (holder.coverTarget != null && holder.coverTarget.getRequest() != null && holder.coverTarget.getRequest().isRunning()) {
            Glide.with(context).clear(holder.coverTarget);
        }

        holder.titleView.setText(playlist.getName());
        // Placeholder icons are tinted with the accent color, real artwork is not.
        boolean useDefaultColor = true;
        // Ids -1, -2 and -3 take their count from countItems with the
        // list_audio_playlist_items_item label, while id 1 and all other ids count getSongs() with
        // the list_audio_playlist_items label.
        if (playlist.getId() == -1) {
            Glide.with(context)
                    .load(R.drawable.ext_icon_artist_default)
                    .into(holder.thumbnailView);

            holder.artistView.setText(playlist.countItems(context) + " " + context.getString(R.string.list_audio_playlist_items_item));

        } else if (playlist.getId() == -2) {
            Glide.with(context)
                    .load(R.drawable.ext_icon_album_default)
                    .into(holder.thumbnailView);

            holder.artistView.setText(playlist.countItems(context) + " " + context.getString(R.string.list_audio_playlist_items_item));

        } else if (playlist.getId() == -3) {
            Glide.with(context)
                    .load(R.drawable.ext_ic_song_folder)
                    .into(holder.thumbnailView);

            holder.artistView.setText(playlist.countItems(context) + " " + context.getString(R.string.list_audio_playlist_items_item));

        } else if (playlist.getId() == 1) {
            Glide.with(context)
                    .load(R.drawable.ext_ic_song)
                    .into(holder.thumbnailView);
            holder.artistView.setText(playlist.getSongs().size() + " " + context.getString(R.string.list_audio_playlist_items));
        } else {
            holder.artistView.setText(playlist.getSongs().size() + " " + context.getString(R.string.list_audio_playlist_items));
            // Fallback order without a cover path: stored bitmap, then first song's artwork, then
            // the default icon. E.g. no bitmap and three songs loads song 0's artwork and clears
            // the tint; no bitmap and zero songs loads ext_ic_song and keeps the tint.
            if (TextUtils.isEmpty(playlist.getCoverPath())) {
                Bitmap coverImage = playlist.getCoverBitmap(context);
                // A recycled bitmap can no longer be drawn, so it is handled the same as a missing
                // one.
                if (coverImage == null || coverImage.isRecycled()) {
                    if (playlist.getSongArray().length > 0) {
                        AlbumArtUtil.loadArtwork(context, playlist.getSongArray()[0], holder.thumbnailView, true);
                        useDefaultColor = false;
                    } else {
                        Glide.with(context)
                                .load(R.drawable.ext_ic_song)
                                .into(holder.thumbnailView);
                    }
                } else {

                    // The stored bitmap is drawn with rounded corners from
                    // AlbumArtUtil.getCornerRadius() and is left untinted.
                    Glide.with(context)
                            .load(coverImage)
                            .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                            .into(holder.thumbnailView);
                    useDefaultColor = false;
                }
            } else {
                // The load targets a CustomTarget instead of the ImageView, so a failure can fall
                // back to other artwork. The target is kept on the holder so the next bind can
                // cancel it.
                holder.coverTarget = Glide.with(context)
                        .load(playlist.getCoverPath())
                        .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0))).into(new CustomTarget<Drawable>() {
                    // Nothing is removed from the view when Glide clears this target, so the last
                    // drawable stays until another image is set.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        holder.thumbnailView.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // This runs after onBindViewHolder has already cleared the color filter,
                        // so the empty-playlist branch sets the accent tint itself before loading
                        // the default icon.
                        if (playlist.getSongArray().length > 0) {
                            AlbumArtUtil.loadArtwork(context, playlist.getSongArray()[0], holder.thumbnailView, true);
                        } else {
                            holder.thumbnailView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                            Glide.with(context)
                                    .load(R.drawable.ext_ic_song)
                                    .into(holder.thumbnailView);
                        }
                    }
                });
                // Set to false right away, even though the cover arrives later, so the real
                // artwork is not tinted.
                useDefaultColor = false;

            }
        }
        // The tint is always either set or cleared, because a recycled holder may still carry the
        // filter from its previous row.
        if (useDefaultColor) {
            holder.thumbnailView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        } else {
            holder.thumbnailView.clearColorFilter();
        }

        // Visibility is reapplied on every bind so a recycled holder picks up the current flag.
        if (moreVisible) {
            holder.moreView.setVisibility(View.VISIBLE);
        } else {
            holder.moreView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, so RecyclerView can add and recycle the row itself.
        return new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_audio_file_library_item, parent, false));
    }
}
