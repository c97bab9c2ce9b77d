/*
 * Draws four violet bars whose heights the frame runnable sets at random every 120 ms while
 * running is true. setRunning and the attach and detach callbacks decide when that runnable is
 * posted or removed, so at most one loop is queued at a time. onDraw only reads the heights array
 * the runnable writes, and both run on the main looper.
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

/**
 * A few bars that jump while running, shown on the playing row of the queue. When stopped the
 * bars keep the heights they had.
 */
public class VisualizerFake extends View {
    private static final int BAR_COUNT = 4;
    private static final long FRAME_MS = 120;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] heights = new float[BAR_COUNT];
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BAR_COUNT; i++) {
                // Heights are fractions of the padded height, from 0.2 up to just under 1.0, so a
                // running bar never vanishes.
                heights[i] = 0.2f + random.nextFloat() * 0.8f;
            }
            invalidate();
            // The runnable reposts itself only while running is set, so clearing the flag ends the
            // loop after this frame at the latest.
            if (running) {
                handler.postDelayed(this, FRAME_MS);
            }
        }
    };

    public VisualizerFake(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(ContextCompat.getColor(context, R.color.playing_list_violet));
        for (int i = 0; i < BAR_COUNT; i++) {
            // Until the first frame the bars show a rising staircase of 0.3, 0.45, 0.6 and 0.75.
            heights[i] = 0.3f + 0.15f * i;
        }
    }

    public void setRunning(boolean running) {
        // A repeated value returns here, so binding the same row again does not restart the loop.
        if (this.running == running) {
            return;
        }
        this.running = running;
        // Removing before posting keeps a single loop queued, even when running is switched on and
        // off quickly.
        handler.removeCallbacks(frame);
        // A view not in a window only records the flag; onAttachedToWindow starts the loop once it
        // is attached.
        if (running && isAttachedToWindow()) {
            handler.post(frame);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            handler.removeCallbacks(frame);
            handler.post(frame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A recycled row leaves the window without a setRunning(false): the loop stops here.
        handler.removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Bars and gaps share the width, a gap being half a bar.
        float barWidth = width / (BAR_COUNT + (BAR_COUNT - 1) * 0.5f);
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BAR_COUNT; i++) {
            // With a padded width of 100 px, barWidth is 100 / 5.5 ≈ 18.2 and each bar starts 1.5
            // bar widths (≈ 27.3 px) after the one before, so the last ends at 100.
            float left = getPaddingLeft() + i * barWidth * 1.5f;
            canvas.drawRect(left, bottom - height * heights[i], left + barWidth, bottom, barPaint);
        }
    }
}
