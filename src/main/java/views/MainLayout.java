/*
 * Lock screen view that inflates its layout and exposes its text, disc and tonearm views as public
 * fields for its owner. It has one behaviour of its own: a tap on the next arrow calls
 * MainListener.onMainAction, once a listener has been set with setFlMainListener.
 */
package views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvodex.media.view.ImageViewDisc;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

/**
 * First page of the lock screen: clock and date, the disc with its tonearm, title, artist and the
 * sleep timer. FakeLockScreen fills and animates the public views; the arrow button asks it for
 * the next page. The tonearm stays invisible until FakeLockScreen has sized it to the disc.
 */
public class MainLayout extends RelativeLayout {
    public TextView titleText, artistText, timeText, dateText, sleepTimerText;
    public ImageViewDisc discView;
    public ImageView tonearmView;
    private MainListener listener;

    public MainLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_lock_main, this, true);
        timeText = findViewById(R.id.view_lock_main_tvTime);
        dateText = findViewById(R.id.view_lock_main_tvDate);
        titleText = findViewById(R.id.view_lock_main_tvTitle);
        artistText = findViewById(R.id.view_lock_main_tvArtist);
        sleepTimerText = findViewById(R.id.view_lock_main_tvSleepTimer);
        discView = findViewById(R.id.view_lock_main_ivDisc);
        tonearmView = findViewById(R.id.view_lock_main_ivTonearm);
        findViewById(R.id.view_lock_main_ivNext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setFlMainListener, or after it was given null, do nothing.
                if (listener != null) {
                    listener.onMainAction();
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setFlMainListener(MainListener listener) {
        this.listener = listener;
    }
}
