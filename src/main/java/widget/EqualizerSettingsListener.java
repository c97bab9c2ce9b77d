/*
 * EqualizerView calls onCreate on a second tap on Custom, and onEdit on a long press on a user
 * preset.
 */
package widget;

import data.EqualizerPreset;

public interface EqualizerSettingsListener {
    void onCreate(EqualizerView equalizerView, EqualizerPreset preset);

    void onEdit(EqualizerView equalizerView, EqualizerPreset preset);
}
