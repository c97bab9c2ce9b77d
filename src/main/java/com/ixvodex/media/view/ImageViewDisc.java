/*
 * An image view that paints a record-disc decoration over its picture and can spin it.
 * dispatchDraw runs after the image is drawn and paints two stroked rings near the edge, then two
 * filled circles at the centre. startSpin starts the rotation animation prepared at construction
 * after a 400 ms delay.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import app.util.FileUtils;

public class ImageViewDisc extends AppCompatImageView {
    private Animation rotateAnimation;
    private Paint discPaint;

    public ImageViewDisc(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDisc();
    }

    /**
     * Init all view
     */
    private void initDisc() {
        // One paint is reused, and each circle resets style, colour and stroke before drawing.
        discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_disc);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillBefore(true);
        rotateAnimation.setFillEnabled(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        discPaint.setStyle(Paint.Style.STROKE);
        discPaint.setColor(Color.parseColor("#262527"));
        discPaint.setStrokeWidth(FileUtils.dpToPx(getContext(), 6));
        // Radii use only the width, so the rings fit a square view. Example: width 200 px at
        // density 2 gives a 94 px radius with a 12 px stroke, spanning 88 to 100 px from the
        // centre.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2) - FileUtils.dpToPx(getContext(), 3), discPaint);

        discPaint.setStyle(Paint.Style.STROKE);
        discPaint.setColor(Color.parseColor("#571153"));
        discPaint.setStrokeWidth(FileUtils.dpToPx(getContext(), 2));
        // A 2 dp stroke at 1 dp inside the edge lies over the outer part of the first ring.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2) - FileUtils.dpToPx(getContext(), 1), discPaint);

        discPaint.setStyle(Paint.Style.FILL);
        discPaint.setColor(Color.RED);
        // The filled centre circles have fixed radii of 28 dp and 8 dp, independent of the view's
        // size.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, FileUtils.dpToPx(getContext(), 28), discPaint);

        discPaint.setStyle(Paint.Style.FILL);
        discPaint.setColor(Color.parseColor("#EAEAEA"));
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, FileUtils.dpToPx(getContext(), 8), discPaint);
    }

    /**
     * Start spinning the disc after a short delay
     */
    public void startSpin() {
        // A hidden view, or one already animating when this is called, doesn't start a spin.
        if (getVisibility() == VISIBLE && getAnimation() == null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAnimation(rotateAnimation);
                }
            }, 400);
        }
    }
}
