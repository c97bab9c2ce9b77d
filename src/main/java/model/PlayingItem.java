/*
 * Pairs one AudioData with a mutable selected flag; the audio is fixed at construction.
 */
package model;

import com.ixvodex.media.media.AudioData;

/**
 * A song in a pick list or the queue, with the one flag the screens tick and draw.
 */
public class PlayingItem {
    private AudioData audioData;
    private boolean selected;

    /**
     * selected is only the starting state; setSelected changes it later.
     */
    public PlayingItem(AudioData audioData, boolean selected) {
        this.audioData = audioData;
        this.selected = selected;
    }

    public AudioData getAudioData() {
        return audioData;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
