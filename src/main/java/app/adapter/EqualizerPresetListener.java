/*
 * Two callbacks with no arguments: one for the custom preset entry and one for any preset change.
 */
package app.adapter;

public interface EqualizerPresetListener {
    void onCustomPresetClick();

    void onPresetChanged();
}
