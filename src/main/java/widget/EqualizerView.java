/*
 * Builds an equalizer page from a preset list and one SeekBar per band, and keeps one static
 * Equalizer bound to the playback service's current audio session. refresh() runs the steps in the
 * order they need: openEqualizer binds or rebinds the session, buildBands makes the bars from the
 * Equalizer's band count and level range or from the stored preset, and applyCurrentPreset pushes
 * the preset to the Equalizer and sets the bars. Band drags write levels straight to the Equalizer
 * and, on release, store them in the last preset.
 */
package widget;

import android.content.Context;
import android.media.audiofx.Equalizer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.service.MediaPlaybackService;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.List;

import app.adapter.EqualizerPresetAdapter;
import app.adapter.EqualizerPresetListener;
import data.AppSettings;
import data.EqualizerPreset;
import util.Logger;

/**
 * The player's equalizer page: the presets in a horizontal list and one SeekBar a band. Picking a
 * preset applies it to an Equalizer on the playback service's audio session; moving a band turns
 * the bands into the last preset, Custom. Tapping Custom again asks the listener to save it under a
 * new name, and a long press on a user preset asks it to rename or delete that preset.
 * Without a service, or where the Equalizer cannot be made, the list and the bands still show
 * the stored levels.
 */
public class EqualizerView extends RelativeLayout implements EqualizerPresetListener {
    private static final short[] DEFAULT_RANGE = {-1500, 1500};
    // The usual five band centres, in milliHertz like Equalizer.getCenterFreq.
    private static final int[] DEFAULT_CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};

    // One Equalizer for the app, kept past this view so the sound stays as set when the player
    // screen closes.
    private static Equalizer equalizer;
    /**
     * The session the static equalizer is bound to; -1 means none is open.
     */
    private static int equalizerSession = -1;

    private RecyclerView presetList;
    private LinearLayout bandsLayout;
    private EqualizerPresetAdapter adapter;
    private EqualizerSettingsListener listener;
    private EqualizerPreset editingPreset;
    /**
     * Band level range in millibels. A bar runs from range[0] at progress 0 to range[1] at its
     * max.
     */
    private short[] range = DEFAULT_RANGE;
    /**
     * Empty until buildBands runs, so applyCurrentPreset sets no bars before then.
     */
    private SeekBar[] bandBars = new SeekBar[0];

    public EqualizerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_equalizer, this, true);
        presetList = findViewById(R.id.widget_equalizer_rvPresets);
        bandsLayout = findViewById(R.id.widget_equalizer_llBands);
        presetList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter = new EqualizerPresetAdapter(context, this);
        presetList.setAdapter(adapter);
        presetList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Set on every attach, because the list reuses row views for other positions; the
                // position is read at the moment of the press.
                view.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A false result leaves the long press unconsumed.
                        return editPresetAt(presetList.getChildAdapterPosition(v));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        // Runs last, so the adapter and list exist by the time bands are built and the preset
        // applied.
        refresh();
    }

    public void setEqualizerSettingsListener(EqualizerSettingsListener listener) {
        this.listener = listener;
    }

    /** Re-reads the session, the presets and the stored preset index, and applies that preset. */
    public void refresh() {
        // Must come first, because buildBands reads the band count and range from the Equalizer
        // opened here.
        openEqualizer();
        buildBands();
        adapter.notifyDataSetChanged();
        applyCurrentPreset();
    }

    /** After a preset was added. */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /** Renames the user preset being edited. */
    public void renamePreset(String name) {
        // With no long-press target, the current preset is renamed instead, but only if it is a
        // user preset.
        EqualizerPreset preset = editingPreset != null ? editingPreset : adapter.getCurrentPreset();
        if (preset != null && preset.isUserPreset()) {
            preset.rename(name);
            adapter.notifyDataSetChanged();
        }
    }

    /** Deletes the user preset being edited and goes back to the first preset. */
    public void deletePreset() {
        EqualizerPreset preset = editingPreset != null ? editingPreset : adapter.getCurrentPreset();
        if (preset != null && preset.isUserPreset()) {
            preset.delete();
            editingPreset = null;
            // Index 0 is stored and then applied, so the current preset never points at the
            // deleted one.
            AppSettings.getInstance(null).setEqualizerPresetIndex(0);
            adapter.notifyDataSetChanged();
            applyCurrentPreset();
        }
    }

    @Override
    public void onCustomPresetClick() {
        if (listener != null) {
            listener.onCreate(this, adapter.getCurrentPreset());
        }
    }

    @Override
    public void onPresetChanged() {
        applyCurrentPreset();
    }

    private boolean editPresetAt(int position) {
        List<EqualizerPreset> presets = EqualizerPreset.getPresets(null);
        // Built-in presets, a missing listener and RecyclerView.NO_POSITION (-1) all return false,
        // and nothing is edited.
        if (listener == null || position < 0 || position >= presets.size() || !presets.get(position).isUserPreset()) {
            return false;
        }
        editingPreset = presets.get(position);
        listener.onEdit(this, editingPreset);
        return true;
    }

    private static void openEqualizer() {
        MediaPlaybackService service = MediaPlaybackService.instance;
        try {
            int session = service == null ? -1 : service.getAudioSessionId();
            // Same session with an Equalizer already open: it is reused, so levels set by hand
            // stay in effect.
            if (equalizer != null && session == equalizerSession) {
                return;
            }
            // On a new session, or with no service, the old Equalizer is released first so its
            // effect does not stay on the old session.
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
                equalizerSession = -1;
            }
            if (session < 0) {
                return;
            }
            // Priority 0 on the given session. Any failure, including a missing native library, is
            // caught below and leaves no Equalizer.
            equalizer = new Equalizer(0, session);
            equalizer.setEnabled(true);
            equalizerSession = session;
        } catch (Exception | UnsatisfiedLinkError e) {
            equalizer = null;
            equalizerSession = -1;
            Logger.error("equalizer unavailable: " + e.getMessage());
        }
    }

    private void buildBands() {
        int count;
        try {
            if (equalizer != null) {
                count = equalizer.getNumberOfBands();
                range = equalizer.getBandLevelRange();
                // An empty or inverted range would give a bar with no span, so the default -1500
                // to 1500 millibel range is used instead.
                range = range[0] < range[1] ? range : DEFAULT_RANGE;
            } else {
                EqualizerPreset preset = adapter.getCurrentPreset();
                // Without an Equalizer, the bar count follows the current preset's stored levels,
                // or five bars when there is no preset.
                count = preset != null ? preset.getLevels().length : DEFAULT_CENTER_FREQS.length;
                range = DEFAULT_RANGE;
            }
        } catch (Exception e) {
            Logger.error("equalizer bands: " + e.getMessage());
            count = DEFAULT_CENTER_FREQS.length;
            range = DEFAULT_RANGE;
        }
        bandsLayout.removeAllViews();
        bandBars = new SeekBar[count];
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < count; i++) {
            View row = inflater.inflate(R.layout.widget_equalizer_band, bandsLayout, false);
            ((TextView) row.findViewById(R.id.widget_equalizer_band_tvFreq)).setText(frequencyLabel(i));
            final TextView levelText = row.findViewById(R.id.widget_equalizer_band_tvLevel);
            final short band = (short) i;
            SeekBar bar = row.findViewById(R.id.widget_equalizer_band_sb);
            // Example: a range of -1500 to 1500 gives a max of 3000, with 0 dB at progress 1500.
            bar.setMax(range[1] - range[0]);
            // Progress stays 0 until applyCurrentPreset sets it, so the label starts at the lowest
            // level.
            levelText.setText(getContext().getString(R.string.player_views_eq_db, range[0] / 100f));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Example: progress 2000 on a -1500 to 1500 range gives 500 millibels, shown
                    // as 5 dB.
                    short level = (short) (progress + range[0]);
                    levelText.setText(getContext().getString(R.string.player_views_eq_db, level / 100f));
                    // Only user drags reach the Equalizer; progress set by applyCurrentPreset
                    // updates just the label.
                    if (fromUser && equalizer != null) {
                        try {
                            equalizer.setBandLevel(band, level);
                        } catch (Exception e) {
                            Logger.error("equalizer band level: " + e.getMessage());
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Stores the bars once a drag ends, not on each step.
                    saveAsCustom();
                }
            });
            bandBars[i] = bar;
            bandsLayout.addView(row);
        }
    }

    private String frequencyLabel(int band) {
        int milliHertz;
        try {
            // bandBars already has this build's length here. The default table is used only when
            // there are exactly five bars, so its entries line up with band numbers; otherwise a
            // band without a frequency is labelled by its number, counting from 1.
            milliHertz = equalizer != null && equalizer.getCenterFreq((short) band) > 0 ? equalizer.getCenterFreq((short) band)
                    : bandBars.length == DEFAULT_CENTER_FREQS.length ? DEFAULT_CENTER_FREQS[band] : -1;
        } catch (Exception e) {
            milliHertz = -1;
        }
        if (milliHertz < 0) {
            return String.valueOf(band + 1);
        }
        int hertz = milliHertz / 1000;
        // Integer division: 3600000 mHz is 3600 Hz, shown as 3 kHz; 910000 mHz is 910 Hz.
        return hertz >= 1000 ? (hertz / 1000) + " kHz" : hertz + " Hz";
    }

    /** Hand-set bands become the Custom preset, which is then the current one. */
    private void saveAsCustom() {
        short[] levels = new short[bandBars.length];
        for (int i = 0; i < bandBars.length; i++) {
            levels[i] = (short) (bandBars[i].getProgress() + range[0]);
        }
        List<EqualizerPreset> presets = EqualizerPreset.getPresets(null);
        // The last preset is taken as Custom: its levels are replaced, and its index becomes the
        // stored one.
        presets.get(presets.size() - 1).setLevels(levels);
        AppSettings.getInstance(null).setEqualizerPresetIndex(presets.size() - 1);
        adapter.notifyDataSetChanged();
        presetList.scrollToPosition(presets.size() - 1);
    }

    private void applyCurrentPreset() {
        EqualizerPreset preset = adapter.getCurrentPreset();
        if (preset == null) {
            return;
        }
        short[] levels = preset.getLevels();
        if (equalizer != null) {
            try {
                preset.apply(equalizer);
                // Levels are read back from the Equalizer, so the bars show what it holds after
                // apply; its band count can differ from the preset's.
                levels = new short[equalizer.getNumberOfBands()];
                for (short band = 0; band < levels.length; band++) {
                    levels[band] = equalizer.getBandLevel(band);
                }
            } catch (Exception e) {
                Logger.error("equalizer apply: " + e.getMessage());
            }
        }
        for (int i = 0; i < bandBars.length; i++) {
            // Bars past the end of the levels show 0 dB. On a -1500 to 1500 range that is progress
            // 1500, and a level of -300 is progress 1200.
            short level = levels != null && i < levels.length ? levels[i] : 0;
            bandBars[i].setProgress(level - range[0]);
        }
    }
}
