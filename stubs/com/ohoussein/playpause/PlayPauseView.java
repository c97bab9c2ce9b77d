// Stands in for the play/pause button library (com.ohoussein.playpause): a round button showing a
// play triangle or two pause bars, morphing from one to the other when asked to animate, over the
// word that names the state (placeholder art: a word on each control).
package com.ohoussein.playpause;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PlayPauseView extends View {
    private static final int CIRCLE_COLOR = 0xFF424242;
    private static final int SHAPE_COLOR = 0xFFFFFFFF;
    private static final long MORPH_MS = 200;

    // The two halves of each shape as four corners each, x then y, in a unit square. The play
    // triangle is cut down the middle; the pause bars are the two halves of the pause sign.
    private static final float[] PLAY = {
            0f, 0f, 0.5f, 0.25f, 0.5f, 0.75f, 0f, 1f,
            0.5f, 0.25f, 1f, 0.5f, 1f, 0.5f, 0.5f, 0.75f};
    private static final float[] PAUSE = {
            0f, 0f, 0.35f, 0f, 0.35f, 1f, 0f, 1f,
            0.65f, 0f, 1f, 0f, 1f, 1f, 0.65f, 1f};

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private boolean isPlay = true;
    /** 1 draws the play triangle, 0 the pause bars, values between a mix of the two. */
    private float playFraction = 1f;
    private ValueAnimator animator;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both colours are fixed here and the attributes are ignored, unlike the library, which
        // takes its shape colour and its play and pause background colours from XML attributes.
        circlePaint.setColor(CIRCLE_COLOR);
        shapePaint.setColor(SHAPE_COLOR);
        shapePaint.setTextAlign(Paint.Align.CENTER);
        shapePaint.setFakeBoldText(true);
    }

    /** Shows the play triangle when isPlay is true, the pause bars otherwise. */
    public void change(boolean isPlay, boolean animate) {
        this.isPlay = isPlay;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = isPlay ? 1f : 0f;
        if (!animate) {
            playFraction = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(playFraction, target);
        animator.setDuration(MORPH_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                playFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** Switches between play and pause with the morph. */
    public void toggle() {
        change(!isPlay, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        canvas.drawCircle(cx, cy, size / 2, circlePaint);

        float side = size * 0.4f;
        // The triangle's weight sits left of its box, so the box moves right as it turns to play.
        float left = cx - side / 2 + side * 0.08f * playFraction;
        float top = cy - side * 0.8f;
        path.reset();
        for (int half = 0; half < 2; half++) {
            for (int corner = 0; corner < 4; corner++) {
                int i = half * 8 + corner * 2;
                float x = left + side * (PAUSE[i] + (PLAY[i] - PAUSE[i]) * playFraction);
                float y = top + side * (PAUSE[i + 1] + (PLAY[i + 1] - PAUSE[i + 1]) * playFraction);
                if (corner == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            path.close();
        }
        canvas.drawPath(path, shapePaint);
        shapePaint.setTextSize(size * 0.22f);
        canvas.drawText(isPlay ? "Play" : "Pause", cx, cy + size * 0.32f, shapePaint);
    }
}
