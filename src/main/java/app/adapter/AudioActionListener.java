/*
 * Three callbacks, each given the AudioData of a row: a tap on the row, on its artist, or on its
 * more button.
 */
package app.adapter;

import com.ixvodex.media.media.AudioData;

public interface AudioActionListener {
    void onAudioClick(AudioData audio);

    void onArtistClick(AudioData audio);

    void onMoreClick(AudioData audio);
}
