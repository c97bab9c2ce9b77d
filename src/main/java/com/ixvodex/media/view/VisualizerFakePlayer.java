/*
 * Draws a row of accent-coloured bars whose heights ease halfway towards a new target on each 80
 * ms frame: a random target while PlaybackControl.isPlaying() is true, zero otherwise. The bar
 * count comes from the view width and the bar width, and it is worked out again on every size
 * change or setBarWidth, both of which reset all heights to zero. The frame runnable reposts
 * itself while showing and not released. setShowing, the attach and detach callbacks and release
 * add or remove it, and release is final because nothing clears the flag.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.Random;

import app.util.FileUtils;
import playback.PlaybackControl;

/**
 * A fake spectrum under the player's disc. While showing, the bars move towards random heights as
 * long as something plays and sink flat when playback stops. setShowing follows the pager, and
 * release ends the loop for good.
 */
public class VisualizerFakePlayer extends View {
    private static final int FILL_BAR_COUNT = 32;
    private static final long FRAME_MS = 80;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float barWidth;
    private float gap;
    /**
     * The array stays empty until a size change gives a width, and onDraw draws nothing while it
     * is empty.
     */
    private float[] heights = new float[0];
    private boolean showing = true;
    private boolean released;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            boolean playing = PlaybackControl.isPlaying();
            for (int i = 0; i < heights.length; i++) {
                float target = playing ? random.nextFloat() : 0f;
                // Each frame halves the distance to the target. A bar at 0.8 when playback stops
                // goes to 0.4, 0.2 and then 0.1, so it sinks over a few frames instead of dropping
                // at once.
                heights[i] += (target - heights[i]) * 0.5f;
            }
            invalidate();
            if (showing && !released) {
                handler.postDelayed(this, FRAME_MS);
            }
        }
    };

    public VisualizerFakePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // The defaults are 6 dp bars with 2 dp gaps, turned into pixels once here.
        barWidth = FileUtils.dpToPxFloat(context, 6);
        gap = FileUtils.dpToPxFloat(context, 2);
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
        // INVISIBLE rather than GONE keeps the view's space in the layout while it is hidden.
        setVisibility(showing ? VISIBLE : INVISIBLE);
        handler.removeCallbacks(frame);
        // Any queued frame was removed just above, so showing again starts exactly one fresh loop.
        if (showing && !released && isAttachedToWindow()) {
            handler.post(frame);
        }
    }

    /**
     * The bar width in px; -1 fits a fixed number of bars to the whole width.
     */
    public void setBarWidth(float px) {
        barWidth = px;
        // A new array starts every bar at zero. The count depends on the current width, so before
        // layout a fixed bar width gives zero bars until onSizeChanged runs.
        heights = new float[barCount()];
        invalidate();
    }

    public void release() {
        released = true;
        handler.removeCallbacks(frame);
    }

    private int barCount() {
        if (barWidth < 0) {
            return FILL_BAR_COUNT;
        }
        // One extra gap is added because the last bar needs no gap after it. With a width of 100
        // px, 6 px bars and 2 px gaps, (100 + 2) / 8 gives 12 bars.
        return Math.max(0, (int) ((getWidth() + gap) / (barWidth + gap)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        heights = new float[barCount()];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(frame);
        if (showing && !released) {
            handler.post(frame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = heights.length;
        if (count == 0) {
            return;
        }
        // In fill mode, 32 bars with 2 px gaps in a width of 320 px are each (320 − 62) / 32 ≈
        // 8.06 px wide.
        float width = barWidth < 0 ? (getWidth() - gap * (count - 1)) / count : barWidth;
        // Fixed-width bars are centred; fitted bars reach both edges.
        float left = (getWidth() - (count * width + (count - 1) * gap)) / 2f;
        // A bar is never drawn shorter than one gap, so a silent spectrum still shows a flat line.
        float minHeight = gap;
        for (int i = 0; i < count; i++) {
            float top = getHeight() - Math.max(minHeight, getHeight() * heights[i]);
            canvas.drawRect(left, top, left + width, getHeight(), barPaint);
            left += width + gap;
        }
    }
}
