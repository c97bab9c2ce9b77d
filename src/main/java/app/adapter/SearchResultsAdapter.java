/*
 * Lays out search results as consecutive sections, each a header row followed by the rows its
 * getDisplayCount() allows. Audio, playlist, folder and queue entries are all bound to one shared
 * item layout. getItemViewType encodes both the row kind and its section: an even type is the
 * header of section type / 2 and an odd type is an item of that section. onCreateViewHolder,
 * onBindViewHolder and the click handlers all rely on that encoding, and getSectionPosition turns
 * an adapter position into an index within its section. Tapping a header flips that section's
 * expanded flag and redraws everything. Taps on item rows and their more buttons go to the
 * optional SearchResultListener, chosen by element class.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;

import java.io.File;
import java.util.ArrayList;

import util.AlbumArtUtil;
import helper.AppHelper;
import model.FolderInfo;
import data.Playlist;
import app.queue.QueueItem;
import app.search.SearchSection;
import transform.CircleTransform;
import app.util.FileUtils;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept in display order. getItemViewType tells apart at most five sections: every position
     * after the fifth header is typed as a fifth-section item. Callers that change the list must
     * notify the adapter, as RecyclerView requires.
     */
    public ArrayList<SearchSection> sections = new ArrayList<>();
    private SearchResultListener listener;
    private Context context;

    public SearchResultsAdapter(Context context) {
        this.context = context;
    }

    // Index of a row inside its section: skips the header rows and the rows of the earlier sections.
    private int getSectionPosition(int itemType, int position) {
        // Worked example with display counts 3 and 2 for the first two sections: position 5 has
        // type 3, and 5 - 2 - 3 = 0, the first row of the second section. The 2 counts the two
        // header rows above it. Header types are not listed and fall through unchanged.
        switch (itemType) {
            case 0:
                return position;
            case 1:
                return position - 1;
            case 3:
                return position - 2 - sections.get(0).getDisplayCount();
            case 5:
                return position - 3 - sections.get(0).getDisplayCount() - sections.get(1).getDisplayCount();
            case 7:
                return position - 4 - sections.get(0).getDisplayCount() - sections.get(1).getDisplayCount() - sections.get(2).getDisplayCount();
            case 9:
                return position - 5 - sections.get(0).getDisplayCount() - sections.get(1).getDisplayCount() - sections.get(2).getDisplayCount() - sections.get(3).getDisplayCount();
        }
        return position;
    }

    public void setListener(SearchResultListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Each section adds one header row plus its displayed rows. Counts of 3, 2 and 0 give
        // three headers plus five items, 8 rows, so a section with nothing to display still shows
        // its header.
        int c = 0;
        for (SearchSection sec : sections) {
            c++;
            c += sec.getDisplayCount();
        }
        return c;
    }

    @Override
    public int getItemViewType(int position) {
        // Walks the sections in order, with p holding the position of the next header. With
        // display counts 3, 2 and 0: position 0 is type 0, 1 to 3 are type 1, 4 is type 2, 5 and 6
        // are type 3, and 7 is type 4. Position 8 is type 6, because the empty third section adds
        // no item rows. Each block passed reads that section's count, so the list must hold a
        // section for every block the position reaches.
        if (position == 0)
            return 0;
        int p = sections.get(0).getDisplayCount() + 1;
        if (position < p)
            return 1;
        if (position == p)
            return 2;
        p += sections.get(1).getDisplayCount() + 1;
        if (position < p)
            return 3;
        if (position == p)
            return 4;
        p += sections.get(2).getDisplayCount() + 1;
        if (position < p)
            return 5;
        if (position == p)
            return 6;
        p += sections.get(3).getDisplayCount() + 1;
        if (position < p)
            return 7;
        if (position == p)
            return 8;
        return 9;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        if (holder instanceof SectionViewHolder) {
            SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
            SearchSection section = sections.get(itemType / 2);
            sectionViewHolder.title.setText(section.getTitle() + "  •  ");
            // The size label shows the section's total result count, not the number of rows
            // displayed.
            sectionViewHolder.size.setText(section.getTotalCount() + " " + context.getString(R.string.items));
            if (section.expanded) {
                sectionViewHolder.expandIcon.setImageResource(R.drawable.ic_keyboard_arrow_up_white_48dp);
            } else {
                sectionViewHolder.expandIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_white_48dp);
            }
            // Sections with four or fewer results hide the arrow, but tapping their header still
            // flips expanded.
            if (section.getTotalCount() <= 4) {
                sectionViewHolder.expandIcon.setVisibility(View.GONE);
            } else {
                sectionViewHolder.expandIcon.setVisibility(View.VISIBLE);
            }
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            int sectionPosition = getSectionPosition(itemType, position);
            Object elm = sections.get(itemType / 2).getItem(sectionPosition);
            // Only the first row of each section shows its top divider. Both branches set the
            // visibility because holders are recycled.
            if (sectionPosition != 0) {
                itemViewHolder.topLine.setVisibility(View.GONE);
            } else {
                itemViewHolder.topLine.setVisibility(View.VISIBLE);
            }
            // A recycled holder may still carry the accent tint that was set for a default icon,
            // so the filter is cleared before a new image is loaded.
            itemViewHolder.icon.clearColorFilter();
            if (elm instanceof AudioData) {
                AudioData audioData = (AudioData) elm;
                AlbumArtUtil.loadThumbnail(context, audioData, itemViewHolder.icon, context.getResources().
                        getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size));


                itemViewHolder.title.setText(audioData.getDisplayName());
                itemViewHolder.description.setText(audioData.getArtist());
            } else if (elm instanceof Playlist) {
                Playlist playlist = (Playlist) elm;
                itemViewHolder.title.setText(playlist.getName());


                // Set by each branch that shows a built-in or fallback drawable, so the accent
                // tint is applied once after the branches.
                boolean isDefaultIcon = false;

                // Negative ids mark the built-in artist, album and folder lists
                if (playlist.getId() == -1L) {
                    Glide.with(context)
                            .load(R.drawable.ext_icon_artist_default)
                            .into(itemViewHolder.icon);
                    itemViewHolder.description.setText(playlist.countItems(context) + " " + context.getString(R.string.items));
                    isDefaultIcon = true;

                } else if (playlist.getId() == -2L) {
                    Glide.with(context)
                            .load(R.drawable.ext_icon_album_default)
                            .into(itemViewHolder.icon);
                    itemViewHolder.description.setText(playlist.countItems(context) + " " + context.getString(R.string.items));
                    isDefaultIcon = true;

                } else if (playlist.getId() == -3L) {
                    Glide.with(context)
                            .load(R.drawable.ext_ic_song_folder)
                            .into(itemViewHolder.icon);
                    itemViewHolder.description.setText(playlist.countItems(context) + " " + context.getString(R.string.items));
                    isDefaultIcon = true;

                } else {
                    // User playlists count their song list directly, while the built-in lists
                    // above ask countItems(context).
                    itemViewHolder.description.setText(playlist.getSongs().size() + " " + context.getString(R.string.items));
                    // A saved cover path is tried first. Next comes the bitmap from
                    // getCoverBitmap, used only if it is not recycled. Otherwise the default song
                    // icon is shown and then tinted.
                    if (!TextUtils.isEmpty(playlist.getCoverPath())) {
                        Glide.with(context).load(playlist.getCoverPath())
                                .apply(RequestOptions.placeholderOf(R.drawable.ext_ic_song))
                                .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                                .into(itemViewHolder.icon);
                    } else {
                        Bitmap bitmap = playlist.getCoverBitmap(context);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            Glide.with(context).load(bitmap)
                                    .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                                    .into(itemViewHolder.icon);
                        } else {
                            itemViewHolder.icon.setImageResource(R.drawable.ext_ic_song);
                            isDefaultIcon = true;
                        }
                    }
                }

                if (isDefaultIcon) {
                    itemViewHolder.icon.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                }


            } else if (elm instanceof FolderInfo) {
                FolderInfo folderInfo = (FolderInfo) elm;
                itemViewHolder.title.setText(folderInfo.getName());
                itemViewHolder.description.setText(folderInfo.getSongs().size() + " " + context.getString(R.string.items));

                // Type 3 folders look up album art and every other type looks up artist art. Both
                // try a PNG named after the folder under the app's img directory first.
                if (folderInfo.getType() == 3) {

                    String path = AppHelper.getContext().getFilesDir().getPath() + "/img/ext_album_" + folderInfo.getName() + ".png";
                    // A saved image is loaded with full disk caching and without the memory cache.
                    // The default artwork for the name shows as a thumbnail until it arrives.
                    if (new File(path).exists()) {
                        Glide.with(context)
                                .load(path)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(true)
                                .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                                .thumbnail(Glide.with(context)
                                        .load(AlbumArtUtil.getDefaultArtwork(folderInfo.getName()))
                                        .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                                )
                                .into(itemViewHolder.icon);
                    } else {

                        // With no saved file, the source comes from DataHolderNew's album map,
                        // keyed by folder name, with the same default-artwork thumbnail.
                        Glide.with(context)
                                .load(DataHolderNew.getFolderArtByAlbum().get(folderInfo.getName()))
                                .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                                .thumbnail(Glide.with(context)
                                        .load(AlbumArtUtil.getDefaultArtwork(folderInfo.getName()))
                                        .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                                )
                                .into(itemViewHolder.icon);


                    }

                } else {
                    // check art

                    String path = AppHelper.getContext().getFilesDir().getPath() + "/img/ext_artist_" + folderInfo.getName() + ".png";

                    if (new File(path).exists()) {
                        Glide.with(context)
                                .load(path)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(true)
                                .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                                .thumbnail(Glide.with(context)
                                        .load(AlbumArtUtil.getDefaultArtwork(folderInfo.getName()))
                                        .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                                )
                                .into(itemViewHolder.icon);
                    } else {
                        // Same fallback as the album case, but using the artist map.
                        Glide.with(context)
                                .load(DataHolderNew.getFolderArtByArtist().get(folderInfo.getName()))
                                .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                                .thumbnail(Glide.with(context)
                                        .load(AlbumArtUtil.getDefaultArtwork(folderInfo.getName()))
                                        .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                                )
                                .into(itemViewHolder.icon);
                    }
                }
            } else if (elm instanceof QueueItem) {
                QueueItem queueItem = (QueueItem) elm;
                // The description shows the entry's time value formatted as date and time, while
                // the title comes from its audio data.
                itemViewHolder.description.setText(FileUtils.formatDate(queueItem.getTime(), "yyyy-MM-dd HH:mm:ss"));
                AudioData audioData = queueItem.getAudioData();
                // An entry without audio data still gets a row, with the default icon and an empty
                // title.
                if (audioData != null) {
                    AlbumArtUtil.loadThumbnail(context, audioData, itemViewHolder.icon, context.getResources().
                            getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size));
                    itemViewHolder.title.setText(audioData.getDisplayName());
                } else {
                    itemViewHolder.icon.setImageResource(R.drawable.ext_ic_song);
                    itemViewHolder.title.setText("");
                }
            } else {
                // Any other element type gets the unknown placeholder on all three fields.
                itemViewHolder.icon.setImageResource(R.drawable.ext_ic_song);
                itemViewHolder.title.setText(R.string.unknown);
                itemViewHolder.description.setText(R.string.unknown);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Even view types are headers and odd types are items, matching getItemViewType.
        if (viewType % 2 == 0) {
            return new SectionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_search_new_title, parent, false));
        } else {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_search_new_item, parent, false));
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private View bottomLine, topLine;
        private TextView title, description;
        private ImageView icon;
        private ImageView moreButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A negative getAdapterPosition() means there is no row to resolve, so the click is dropped.
                    if (getAdapterPosition() < 0)
                        return;
                    // The element is resolved again from the current adapter position, with the
                    // same mapping as onBindViewHolder, so a tap reaches the row's present
                    // element.
                    int itemType = getAdapter().getItemViewType(getAdapterPosition());
                    int sectionPosition = getAdapter().getSectionPosition(itemType, getAdapterPosition());
                    Object elm = sections.get(itemType / 2).getItem(sectionPosition);
                    // Each element class has its own callback. listener stays null until
                    // setListener is called, and unmatched classes are ignored.
                    if (elm instanceof AudioData) {
                        AudioData audioData = (AudioData) elm;
                        if (listener != null) {
                            listener.onAudioClick(audioData);
                        }
                    } else if (elm instanceof Playlist) {
                        Playlist playlist = (Playlist) elm;
                        if (listener != null) {
                            listener.onPlaylistClick(playlist);
                        }
                    } else if (elm instanceof FolderInfo) {
                        FolderInfo folderInfo = (FolderInfo) elm;
                        if (listener != null) {
                            listener.onFolderClick(folderInfo);
                        }
                    } else if (elm instanceof QueueItem) {
                        QueueItem queueItem = (QueueItem) elm;
                        if (listener != null) {
                            listener.onQueueItemClick(queueItem);
                        }
                    }
                }
            });
            bottomLine = itemView.findViewById(R.id.activity_search_new_item_bottomLine);
            topLine = itemView.findViewById(R.id.activity_search_new_item_topLine);
            title = (TextView) itemView.findViewById(R.id.row_normal_item_tvTitle);
            description = (TextView) itemView.findViewById(R.id.row_normal_item_tvDes);
            icon = (ImageView) itemView.findViewById(R.id.row_normal_item_ivIcon);
            moreButton = (ImageView) itemView.findViewById(R.id.row_normal_item_ivMore);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() < 0)
                        return;

                    // Same lookup as a row tap, but the matching More callback is used.
                    int itemType = getAdapter().getItemViewType(getAdapterPosition());
                    int sectionPosition = getAdapter().getSectionPosition(itemType, getAdapterPosition());
                    Object elm = sections.get(itemType / 2).getItem(sectionPosition);
                    if (elm instanceof AudioData) {
                        AudioData audioData = (AudioData) elm;
                        if (listener != null) {
                            listener.onAudioMoreClick(audioData);
                        }
                    } else if (elm instanceof Playlist) {
                        Playlist playlist = (Playlist) elm;
                        if (listener != null) {
                            listener.onPlaylistMoreClick(playlist);
                        }
                    } else if (elm instanceof FolderInfo) {
                        FolderInfo folderInfo = (FolderInfo) elm;
                        if (listener != null) {
                            listener.onFolderMoreClick(folderInfo);
                        }
                    } else if (elm instanceof QueueItem) {
                        QueueItem queueItem = (QueueItem) elm;
                        if (listener != null) {
                            listener.onQueueItemMoreClick(queueItem);
                        }
                    }
                }
            });

            // The icon and colours do not depend on the row, so they are set once per holder.
            moreButton.setImageResource(R.drawable.ext_ic_more_preset);
            int colorTitle = ContextCompat.getColor(context, R.color.colorAccent);
            title.setTextColor(colorTitle);
            moreButton.setColorFilter(colorTitle, PorterDuff.Mode.SRC_IN);

        }

        /**
         * Gives the click handlers the outer adapter, whose getItemViewType and getSectionPosition
         * they call.
         */
        final SearchResultsAdapter getAdapter() {
            return SearchResultsAdapter.this;
        }
    }

    class SectionViewHolder extends RecyclerView.ViewHolder {
        private TextViewExt title, size;
        private ImageView expandIcon;

        public SectionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() < 0)
                        return;
                    int itemType = getAdapter().getItemViewType(getAdapterPosition());
                    // The whole list is redrawn so that getItemCount and getItemViewType recompute
                    // every position from the new expanded state.
                    sections.get(itemType / 2).expanded = !sections.get(itemType / 2).expanded;
                    notifyDataSetChanged();
                }
            });
            title = (TextViewExt) itemView.findViewById(R.id.activity_search_new_title_tvTitle);
            size = (TextViewExt) itemView.findViewById(R.id.activity_search_new_title_tvSize);
            expandIcon = (ImageView) itemView.findViewById(R.id.activity_search_new_title_ivExpand);
            // The accent colour is applied once per holder, since it does not vary by section.
            int titleColor = ContextCompat.getColor(context, R.color.colorAccent);
            title.setTextColor(titleColor);
            expandIcon.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);

        }

        final SearchResultsAdapter getAdapter() {
            return SearchResultsAdapter.this;
        }
    }
}
