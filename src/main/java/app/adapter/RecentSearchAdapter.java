/*
 * Lists recent search strings, followed by one extra row that clears them all. Type 0 rows show
 * the strings and report taps through RecentSearchListener. The single type 1 row sits after the
 * last string, empties the list and overwrites the saved recents file. The list is held by
 * reference, so clearing it here also empties the caller's list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.io.File;
import java.util.ArrayList;

import app.data.SearchRecents;
import app.util.FileUtils;

public class RecentSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private RecentSearchListener listener;
    /**
     * The constructor replaces this with the caller's list, so both share one list.
     */
    private ArrayList<String> recentSearches = new ArrayList<>();


    public RecentSearchAdapter(Context context, ArrayList<String> data, RecentSearchListener listener) {
        this.recentSearches = data;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows, so the clear row appears only when at least one search
        // exists. With 3 searches the count is 4, and position 3 is the clear row.
        if (recentSearches.size() > 0){
            return recentSearches.size() + 1;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below the list size are search rows. The one position equal to the size is the
        // clear row.
        if (position < recentSearches.size()) return 0;
        return 1;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            RecentItemViewHolder recentItemViewHolder = (RecentItemViewHolder) holder;
            recentItemViewHolder.title.setText(recentSearches.get(position));
            // Only the first row shows its top divider. Both branches set the visibility because a
            // holder may be recycled from another position.
            if (position != 0) {
                recentItemViewHolder.topLine.setVisibility(View.GONE);
            } else {
                recentItemViewHolder.topLine.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The clear row holds no data, so onBindViewHolder leaves type 1 holders untouched.
        if (viewType == 0) {
            return new RecentItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_recent_item, parent, false));
        }
        return new ClearViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_recent_item_clear, parent, false));
    }

    class RecentItemViewHolder extends RecyclerView.ViewHolder {
        private TextViewExt title;
        private View topLine;

        public RecentItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() < 0)
                        return;
                    // The size check keeps the clear row's position, or an entry removed since
                    // layout, from reaching get.
                    if (recentSearches.size() > getAdapterPosition()) {
                        if (listener != null) {
                            listener.onRecentSearchClick(recentSearches.get(getAdapterPosition()));
                        }
                    }
                }
            });
            title = (TextViewExt) itemView.findViewById(R.id.search_recent_item_tvTitle);
            topLine = itemView.findViewById(R.id.search_recent_item_topLine);
            // The accent colour does not depend on the row, so it is set once when the holder is
            // created rather than on each bind.
            int titleColor = ContextCompat.getColor(context, R.color.colorAccent);
            title.setTextColor(titleColor);
        }
    }

    class ClearViewHolder extends RecyclerView.ViewHolder {
        public ClearViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() < 0)
                        return;
                    // The list is cleared and redrawn before the file write. The saved file then
                    // gets a new SearchRecents, serialized with toJson, in place of its old contents.
                    recentSearches.clear();
                    notifyDataSetChanged();
                    FileUtils.writeText(new File(context.getFilesDir().getPath() + "/searchRecent.txt"),
                            new Gson().toJson(new SearchRecents()));
                }
            });
        }
    }
}
