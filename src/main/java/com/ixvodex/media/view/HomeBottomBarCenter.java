/*
 * A round centre button for a bottom bar: a child ImageView shows either a fixed icon or the bound
 * track's circular art, and dispatchDraw paints a gradient ring and a progress arc over it.
 * setProgress turns position and duration into sweepAngle and invalidates, so the next draw shows
 * the arc. bindAudio loads art with the same source choice and cancellation as ControlPlayer,
 * keeping boundId, cancellationSignal and artTarget across calls. The progress colour is read from
 * XML before initViews builds the paints, so that order must stay.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.media.AudioData;


import app.util.FileUtils;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import util.AlbumArtUtil;

/**
 * Circular centre button. Its image sits under a gradient ring and a progress arc drawn over the
 * children. The arc colour comes from the progressColor attribute and defaults to white.
 */
public class HomeBottomBarCenter extends RelativeLayout {

    private ImageView iconView;
    private Animation rotateAnimation;
    /**
     * Its shader is rebuilt on every draw from the current size.
     */
    private Paint gradientPaint;
    private Paint progressPaint;
    /**
     * Copied into progressPaint once in initViews, so changing it afterwards doesn't alter the
     * arc.
     */
    private int progressColor = Color.WHITE;
    /**
     * Arc length in degrees, drawn clockwise from the top; it stays 0 until setProgress runs, so
     * no arc shows before then.
     */
    private float sweepAngle = 0;

    /**
     * Starts at 0, so a first bind of id 0 with neither force nor rotate loads no art.
     */
    private long boundId = 0;
    private CancellationSignal cancellationSignal;
    /**
     * The art load of the last bind. The next bind cancels it while it still runs, so an older
     * track's art can't land; a finished one keeps its image, which the icon may still show.
     */
    private CustomTarget<Drawable> artTarget;

    public HomeBottomBarCenter(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without attributes, progressColor keeps its white default.
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.HomeBottomBarCenter);
            setAttributes(ta);
            ta.recycle();
        }

        // Must follow setAttributes, because initViews copies progressColor into progressPaint.
        initViews();
    }

    /**
     * Init all view
     */
    private void initViews() {
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Ring and arc share a 4 dp stroke, so the arc lies exactly over the ring.
        gradientPaint.setStrokeWidth(FileUtils.dpToPx(getContext(), 4));
        gradientPaint.setAntiAlias(true);
        gradientPaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(FileUtils.dpToPx(getContext(), 4));
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        // The square cap extends each arc end by half the stroke width.
        progressPaint.setStrokeCap(Paint.Cap.SQUARE);

        View view = RelativeLayout.inflate(
                getContext(),
                R.layout.view_home_bottom_bar_center,
                null);
        // Filling both directions makes the icon area follow this view's size.
        addView(view, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        iconView = view.findViewById(R.id.view_home_bottom_bar_center_iv);
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_view);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillBefore(true);
        rotateAnimation.setFillEnabled(true);
    }

    /**
     * Start rotation of a icon view
     */
    private void startRotation() {
        // Posted so the view has been measured; a running animation is left alone, so repeated
        // calls don't restart it.
        post(new Runnable() {
            @Override
            public void run() {
                if (iconView != null && iconView.getAnimation() == null) {
                    iconView.setPivotX((float) getWidth() / 2);
                    iconView.setPivotY((float) getHeight() / 2);
                    rotateAnimation = AnimationUtils.loadAnimation(
                            getContext(), R.anim.rotate_view);
                    rotateAnimation.setFillAfter(true);
                    rotateAnimation.setFillBefore(true);
                    rotateAnimation.setFillEnabled(true);
                    iconView.startAnimation(rotateAnimation);
                }
            }
        });
    }

    /**
     * Set {@link R.styleable#HomeBottomBarCenter} attributes to view
     *
     * @param array {@link TypedArray}
     */
    private void setAttributes(TypedArray array) {
        // The hasValue check keeps the white default when the attribute is absent.
        if (array.hasValue(R.styleable.HomeBottomBarCenter_progressColor)) {
            this.progressColor = array.getColor(R.styleable.HomeBottomBarCenter_progressColor, Color.WHITE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the ring and arc appear on top of the image.
        super.dispatchDraw(canvas);

        // The radius is half the shorter side minus 6 dp, so a centred 4 dp stroke stays inside.
        // Example: a 120x100 px view at density 2 gives 50 - 12 = 38 px.
        float progressRadius = (getWidth() < getHeight() ? getWidth() : getHeight()) / 2.0f
                - FileUtils.dpToPxFloat(getContext(), 6);
        // The gradient is centred on integer halves of the size and sweeps its colours once around
        // the ring.
        gradientPaint.setShader(
                new SweepGradient(
                        getWidth() / 2,
                        getHeight() / 2,
                        new int[]{
                                Color.parseColor("#A3AEF9"),
                                Color.parseColor("#A7B0FC"),
                                Color.parseColor("#26EDFE"),
                                Color.parseColor("#A3AEF9"),
                        }, null));
        canvas.drawCircle(
                getWidth() / 2,
                getHeight() / 2,
                progressRadius, gradientPaint);

        // The arc starts at -90 degrees, which is the top, and sweeps clockwise. Example:
        // sweepAngle 90 ends at the right side.
        canvas.drawArc(
                new RectF(
                        (getWidth() / 2.0f) - progressRadius,
                        (getHeight() / 2.0f) - progressRadius,
                        (getWidth() / 2.0f) + progressRadius,
                        (getHeight() / 2.0f) + progressRadius),
                -90,
                sweepAngle,
                false,
                progressPaint
        );
    }

    /**
     * Stop rotation of album art icon
     */
    public void stopRotation() {
        if (iconView != null) {
            // Clearing resets the icon's rotation, so a later startRotation passes its
            // null-animation check.
            iconView.clearAnimation();
        }
    }

    /**
     * Update progress
     *
     * @param position Current position
     * @param duration Progress duration
     */
    public void setProgress(long position, long duration) {
        // Negative positions and zero or negative durations leave the arc unchanged, which also
        // avoids dividing by zero.
        if (position >= 0 && duration > 0) {
            // Example: position 30000 of duration 120000 gives 90 degrees, a quarter ring.
            sweepAngle = position * 360.0f / duration;
            invalidate();
        }
    }

    /**
     * Shows a fixed resource with 6 dp padding but leaves boundId unchanged, so a later bind of
     * the same id without force or rotate won't bring the art back.
     */
    public void setCenterImage(int icon) {
        iconView.setPadding(
                FileUtils.dpToPx(getContext(), 6),
                FileUtils.dpToPx(getContext(), 6),
                FileUtils.dpToPx(getContext(), 6),
                FileUtils.dpToPx(getContext(), 6)
        );
        iconView.setImageResource(icon);
    }

    /**
     * Bind an data to current view
     *
     * @param data    Audio data need to bind
     * @param force   Force update
     * @param rotate Start rotating the icon
     */
    public void bindAudio(AudioData data, boolean force, final boolean rotate) {
        // A null track leaves the current image and padding as they are.
        if (data == null) return;

        // Padding matches setCenterImage, so art and fixed icons share the same inset.
        iconView.setPadding(
                FileUtils.dpToPx(getContext(), 6),
                FileUtils.dpToPx(getContext(), 6),
                FileUtils.dpToPx(getContext(), 6),
                FileUtils.dpToPx(getContext(), 6)
        );

        // Same rule as the title bar: art reloads only when forced, on a new id, or when rotate
        // is set.
        if (force || (boundId != data.getId()) || rotate) {
            // Set before loading, so another bind of the same id while the load runs is skipped
            // unless force or rotate is set.
            boundId = data.getId();

            if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
                // Stops a thumbnail fetch still running for the previous bind.
                cancellationSignal.cancel();
            }
            if (artTarget != null && artTarget.getRequest() != null && artTarget.getRequest().isRunning()) {
                // Only a request still running is cleared, so a finished image stays on the icon
                // until the new one lands.
                Glide.with(getContext()).clear(artTarget);
            }

            // A new signal is required because a cancelled one cannot be reset.
            cancellationSignal = new CancellationSignal();
            RequestBuilder<Drawable> request;

            if (TextUtils.isEmpty(data.getAlbumArt())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // loadThumbnail blocks until it returns a square bitmap sized by
                        // list_all_thumbnail_size, a different dimension from ControlPlayer's.
                        final Bitmap bitmap = getContext().getContentResolver().loadThumbnail(
                                Uri.parse(data.getUri()),
                                new Size(getContext().getResources().getDimensionPixelSize(R.dimen.list_all_thumbnail_size),
                                        getContext().getResources().getDimensionPixelSize(R.dimen.list_all_thumbnail_size)),
                                cancellationSignal
                        );

                        if (bitmap != null && !bitmap.isRecycled()) {
                            request = Glide.with(getContext()).load(bitmap).apply(RequestOptions.circleCropTransform());
                        } else {
                            // A null or recycled bitmap is sent into the catch, so it falls back
                            // to the art URI from AlbumArtUtil.
                            throw new RuntimeException("bitmap error");
                        }
                    } catch (Exception e) {
                        request = Glide.with(getContext()).load(AlbumArtUtil.getAlbumArtUri(data.getId())).apply(RequestOptions.circleCropTransform());
                    }
                } else {
                    request = Glide.with(getContext()).load(AlbumArtUtil.getAlbumArtUri(data.getId())).apply(RequestOptions.circleCropTransform());
                }
            } else {
                // A given art path is cached on disk but not in memory, then cropped to a circle.
                request = Glide.with(getContext()).load(data.getAlbumArt()).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true).apply(RequestOptions.circleCropTransform());
            }

            artTarget = request.into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    if (iconView != null) {
                        // Any colour filter left on the view is removed, so the art shows in its
                        // own colours.
                        iconView.clearColorFilter();
                        iconView.setImageDrawable(resource);

                        // Rotation begins only once the new image is shown, and only for binds
                        // that asked for it.
                        if (rotate) startRotation();
                    }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });
        }
    }
}
