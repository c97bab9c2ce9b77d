/*
 * Lock screen view that inflates its layout and keeps four text views. On refresh() it fills them
 * from App.getInstance().currentAudio and from PlaybackControl's queue ids and current index. The
 * shown text changes only when refresh() is called.
 */
package views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import playback.PlaybackControl;

/**
 * Second page of the lock screen: the current song's title, artist and album and its place in
 * the queue. refresh() rebinds them from App.currentAudio.
 */
public class FlLayout extends RelativeLayout {
    private TextView titleText, artistText, albumText, positionText;
    // Lock-screen mode: nothing on the page may open another screen. The page has no such links,
    // so only the lock screen's setFL(true) is known here.
    private boolean fl;

    public FlLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_lock_fl, this, true);
        titleText = findViewById(R.id.view_lock_fl_tvTitle);
        artistText = findViewById(R.id.view_lock_fl_tvArtist);
        albumText = findViewById(R.id.view_lock_fl_tvAlbum);
        positionText = findViewById(R.id.view_lock_fl_tvPosition);
    }

    public void setFL(boolean fl) {
        this.fl = fl;
    }

    public void refresh() {
        AudioData audio = App.getInstance().currentAudio;
        // With no current song, every field is cleared and the title shows the nothing-playing
        // text.
        if (audio == null) {
            titleText.setText(R.string.player_views_nothing_playing);
            artistText.setText("");
            albumText.setText("");
            positionText.setText("");
            return;
        }
        titleText.setText(audio.getDisplayName());
        artistText.setText(audio.getArtist());
        albumText.setText(audio.getAlbum());
        long[] queue = PlaybackControl.getPlayingIds();
        int index = PlaybackControl.getCurrentIndex();
        // The check keeps a -1 or out-of-range index from being shown. Positions are passed
        // one-based, so index 2 in a queue of 5 is passed as 3 and 5.
        if (index >= 0 && index < queue.length) {
            positionText.setText(getContext().getString(R.string.player_views_fl_position, index + 1, queue.length));
        } else {
            positionText.setText("");
        }
    }
}
