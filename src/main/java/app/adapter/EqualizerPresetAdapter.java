/*
 * Shows the equalizer presets as selectable labels and keeps the chosen index in the AppSettings
 * singleton. The preset list and the selected index are read again from those shared sources on
 * every count, bind and click, so the adapter stores only its context and listener. A tap saves
 * the new index, redraws every row so the highlight moves, then calls onPresetChanged.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;

import data.AppSettings;
import data.EqualizerPreset;

public class EqualizerPresetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private EqualizerPresetListener listener;
    public EqualizerPresetAdapter(Context context, EqualizerPresetListener listener){
        this.context = context;
        this.listener = listener;
        // A saved index past the end of the list, for example 8 when 8 presets exist at indices 0
        // to 7, is reset to 0 so binding and getCurrentPreset start from a valid row.
        if (AppSettings.getInstance(null).equalizerPresetIndex >= EqualizerPreset.getPresets(null).size()) {
            AppSettings.getInstance(null).setEqualizerPresetIndex(0L);
        }
    }
    @Override
    public int getItemCount() {
        return EqualizerPreset.getPresets(null).size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PresetViewHolder presetViewHolder = (PresetViewHolder) holder;
        EqualizerPreset preset = EqualizerPreset.getPresets(null).get(position);
        // Short names are padded so the label background is wider: two characters get three spaces
        // per side, three get two, four or five get one, so "Pop" becomes "  Pop  ", and six or
        // more are shown as they are.
        if (preset.getName().length() <= 2) {
            presetViewHolder.title.setText("   " + preset.getName() + "   ");
        } else if (preset.getName().length() <= 3) {
            presetViewHolder.title.setText("  " + preset.getName() + "  ");
        } else if (preset.getName().length() <= 5) {
            presetViewHolder.title.setText(" " + preset.getName() + " ");
        } else {
            presetViewHolder.title.setText(preset.getName());
        }
        // The stored index is a long and is cast to int to compare with the row. Every other row
        // is set back to the plain background, which a recycled holder needs.
        if ((int) AppSettings.getInstance(null).equalizerPresetIndex == position) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.equalizer_settings_item_select_v3);
            presetViewHolder.title.setBackground(App.getInstance().tintDrawable(drawable));
        } else {
            presetViewHolder.title.setBackgroundResource(R.drawable.equalizer_settings_item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PresetViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.equalizer_item, parent, false));
    }
    class PresetViewHolder extends RecyclerView.ViewHolder{
        private TextViewExt title;
        public PresetViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getAdapterPosition() < 0)
                        return;
                    // This check runs before the new index is saved, so getCurrentPreset still
                    // returns the previous preset. onCustomPresetClick therefore fires only when
                    // the custom preset was already selected and the last row is tapped again.
                    if (getCurrentPreset().getName().equals(context.getString(R.string.eq_settings_custom))
                            && getAdapterPosition() == EqualizerPreset.getPresets(null).size() - 1){
                        if (listener != null){
                            listener.onCustomPresetClick();
                        }
                    }
                    AppSettings.getInstance(null).setEqualizerPresetIndex(getAdapterPosition());
                    // A full redraw is needed because the old row must lose its highlight as well
                    // as the new row gaining it.
                    notifyDataSetChanged();
                    if (listener != null){
                        listener.onPresetChanged();
                    }
                }
            });
            title = (TextViewExt) itemView.findViewById(R.id.equalizer_item_tv);
        }
    }

    public EqualizerPreset getCurrentPreset() {
        try {
            // Any exception while reading, such as an index outside the list, is turned into a
            // null result.
            return EqualizerPreset.getPresets(null).get((int) AppSettings.getInstance(null).equalizerPresetIndex);
        }catch (Exception e){
            return null;
        }
    }
}
