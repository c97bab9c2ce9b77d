/*
 * Shows a grid made of a leading "add image" tile followed by one tile per image file; the file
 * list is read from AlbumArtUtil once, in the constructor. selectedIndex is an index into files,
 * so adapter positions are offset by one from it. Tapping the first tile asks the listener to pick
 * an image. Tapping any other tile moves the selection, reports that file and rebinds every row so
 * only one check mark shows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import util.AlbumArtUtil;

import java.io.File;
import java.util.ArrayList;

public class ThemeImageAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<File> files = new ArrayList<>();
    private ThemeImageListener listener;
    /**
     * This is a files index, not an adapter position. The default 0 marks the first file as
     * checked.
     */
    private int selectedIndex=0;
    public ThemeImageAdapter(Context context, ThemeImageListener listener) {
        this.context = context;
        this.listener=listener;
        files.addAll(AlbumArtUtil.getImageFiles());
    }
    /**
     * Paths are compared as exact strings. With no match the selection stays as it was. No notify
     * call is made here, so the grid only redraws when the caller refreshes it.
     */
    public void selectPath(String path){
        for (File f:files){
            if (f.getPath().equals(path)){
                // indexOf finds the first file equal to f, which is the file matched in this same
                // loop.
                selectedIndex=files.indexOf(f);
                break;
            }
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getItemCount() {
        // The extra item is the add tile: with 3 files the grid has 4 items.
        return files.size()+1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ThemeImageHolder themeHolder=(ThemeImageHolder)holder;

        // Position 0 is the "add image" entry; the files follow it.
        if (position==0){
            // RoundedCorners takes its radius in pixels, so the corner size does not scale with
            // screen density.
            Glide.with(context).load(R.drawable.bg_0_demo).apply(RequestOptions.bitmapTransform(new RoundedCorners(8))).into(themeHolder.demoImage);
            themeHolder.checkImage.setImageResource(R.drawable.theme_image_ic_add);
        }else {
            File f=files.get(position-1);
            Glide.with(context).load(f).apply(RequestOptions.bitmapTransform(new RoundedCorners(8))).into(themeHolder.demoImage);
            // Position 2 maps to files index 1, so it is checked when selectedIndex is 1.
            if (selectedIndex==position-1){
                themeHolder.checkImage.setImageResource(R.drawable.theme_image_ic_check);
            }else {
                // The check image is cleared explicitly because a recycled holder may still show a
                // check from another tile.
                themeHolder.checkImage.setImageDrawable(null);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ThemeImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_theme_image_item,parent,false));
    }

    class ThemeImageHolder extends RecyclerView.ViewHolder {
        private ImageView demoImage;
        private ImageView checkImage;
        public ThemeImageHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition()<0){
                        return;
                    }
                    if (getAdapterPosition()==0){
                        listener.onPickImage();
                    }else {
                        // The selection is updated before notifyDataSetChanged, so the rebind
                        // draws the check on the new tile and clears it from the old one.
                        getAdapter().selectedIndex=getAdapterPosition()-1;
                        listener.onImageSelected(files.get(getAdapterPosition()-1));
                        notifyDataSetChanged();
                    }
                }
            });
            demoImage=(ImageView)itemView.findViewById(R.id.activity_theme_image_item_ivDemo);
            checkImage=(ImageView)itemView.findViewById(R.id.activity_theme_image_item_ivCenter);
        }

        private ThemeImageAdapter getAdapter() {
            return ThemeImageAdapter.this;
        }
    }
}
