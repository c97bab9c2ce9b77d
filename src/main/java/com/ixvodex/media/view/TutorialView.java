/*
 * Tips are shown through one of two show calls, which store the anchor or place the icon and then
 * share showMessage to set the text, key and callback and make the overlay visible. Drawing and
 * layout both read getTarget: dispatchDraw cuts the hole around an anchor, and onLayout moves the
 * message above or below the target. The key and callback stay set until a tap runs dismiss or
 * refresh clears them. TutorialManager records which keys were shown.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvodex.media.app.App;

import app.theme.TutorialCallback;
import app.util.FileUtils;
import base.BaseHomeActivity;
import common.TutorialManager;

/**
 * Full-screen overlay for one-time tips. It dims the screen, leaves a round hole over the view the
 * tip is about (or draws an icon at a given place), and shows the message next to it. A tap
 * anywhere marks the tip as shown, hides the overlay and tells the callback, then the home screen.
 */
public class TutorialView extends RelativeLayout {
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The whole view is filled with an anchor circle added to the path; EVEN_ODD fill leaves the
     * circle undrawn, and that forms the hole.
     */
    private final Path dimPath = new Path();
    private TextView messageView;
    private ImageView iconView;
    /**
     * Set only by the anchor form of show, which is what makes dispatchDraw cut a hole; the icon
     * form clears it.
     */
    private View anchor;
    private String key;
    private TutorialCallback callback;

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Init all view
     */
    private void initViews() {
        setWillNotDraw(false);
        // Being clickable, the overlay takes taps so they do not reach the views beneath it, and
        // every tap goes to dismiss.
        setClickable(true);
        setVisibility(GONE);
        dimPaint.setColor(0xB3000000);
        dimPath.setFillType(Path.FillType.EVEN_ODD);

        iconView = new ImageView(getContext());
        iconView.setVisibility(GONE);
        // Zero-sized until the icon form of show sets its size and margins.
        addView(iconView, new LayoutParams(0, 0));

        int padding = FileUtils.dpToPx(getContext(), 12);
        messageView = new TextView(getContext());
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(padding, padding, padding, padding);
        // Full width less 24 dp margins. Its vertical place is set by placeMessage with setY, not
        // by these params.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = FileUtils.dpToPx(getContext(), 24);
        params.leftMargin = margin;
        params.rightMargin = margin;
        addView(messageView, params);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Called while key is still null, so it sets the themed background and keeps the overlay
        // hidden.
        refresh();
    }

    /**
     * Shows the tip about anchor, which stays visible through a hole in the dimmed screen.
     */
    public void show(View anchor, String msg, String key, TutorialCallback callback) {
        this.anchor = anchor;
        iconView.setVisibility(GONE);
        showMessage(msg, key, callback);
    }

    /**
     * Shows the tip with icon drawn at pos (x, y in pixels) with size (width, height in pixels).
     */
    public void show(Drawable icon, String msg, String key, int[] size, int[] pos, TutorialCallback callback) {
        this.anchor = null;
        iconView.setImageDrawable(icon);
        LayoutParams params = (LayoutParams) iconView.getLayoutParams();
        params.width = size[0];
        params.height = size[1];
        params.leftMargin = pos[0];
        params.topMargin = pos[1];
        iconView.setLayoutParams(params);
        iconView.setVisibility(VISIBLE);
        showMessage(msg, key, callback);
    }

    private void showMessage(String msg, String key, TutorialCallback callback) {
        this.key = key;
        this.callback = callback;
        messageView.setText(msg);
        // Gives the message background the current theme colour before showing.
        refresh();
        setVisibility(VISIBLE);
        // bringToFront puts the overlay above its siblings. requestLayout reruns placeMessage for
        // the new text height, and invalidate redraws the hole.
        bringToFront();
        requestLayout();
        invalidate();
    }

    /**
     * Marks the tip as shown, hides the overlay, then tells the callback and the home screen.
     */
    private void dismiss() {
        // The fields are copied and then cleared before any call out, so a callback that opens the
        // next tip with show keeps that tip's key and callback.
        String shownKey = key;
        TutorialCallback shownCallback = callback;
        key = null;
        callback = null;
        anchor = null;
        setVisibility(GONE);
        if (shownKey != null) {
            // Recorded before onDone, so the callback already sees this key as shown.
            TutorialManager.getInstance().markShown(shownKey);
        }
        if (shownCallback != null) {
            shownCallback.onDone();
        }
        if (getContext() instanceof BaseHomeActivity) {
            ((BaseHomeActivity) getContext()).onTutorialDismissed();
        }
    }

    /**
     * Takes the theme colour again, and hides the overlay when its tip has already been shown.
     */
    public void refresh() {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(FileUtils.dpToPx(getContext(), 8));
        background.setColor(App.getInstance().getThemeColor());
        messageView.setBackground(background);
        // With no key, or a key TutorialManager says not to show, every tip field is cleared and
        // the overlay is hidden.
        if (key == null || !TutorialManager.getInstance().shouldShow(key)) {
            key = null;
            callback = null;
            anchor = null;
            setVisibility(GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after super.onLayout so the message's height is known.
        placeMessage();
    }

    /**
     * Puts the message under the hole or icon when that is in the upper half, else above it.
     */
    private void placeMessage() {
        float[] target = getTarget();
        float gap = FileUtils.dpToPx(getContext(), 16);
        float top;
        if (target == null) {
            top = (getHeight() - messageView.getHeight()) / 2f;
        } else if (target[1] < getHeight() / 2f) {
            top = target[1] + target[2] + gap;
        } else {
            top = target[1] - target[2] - gap - messageView.getHeight();
        }
        messageView.setY(top);
    }

    /**
     * Centre x, centre y and radius of what the tip points at, in this view's coordinates, or
     * null when it points at nothing.
     */
    private float[] getTarget() {
        if (anchor != null) {
            int[] anchorLocation = new int[2];
            int[] ownLocation = new int[2];
            anchor.getLocationInWindow(anchorLocation);
            getLocationInWindow(ownLocation);
            // The overlay's window position is subtracted to put the centre in this view's
            // coordinates. Example: anchor 48 x 40 at window (100, 300), overlay at (0, 24), 8 dp
            // = 16 px gives cx 124, cy 296 and radius 24 + 16 = 40.
            float cx = anchorLocation[0] - ownLocation[0] + anchor.getWidth() / 2f;
            float cy = anchorLocation[1] - ownLocation[1] + anchor.getHeight() / 2f;
            float radius = Math.max(anchor.getWidth(), anchor.getHeight()) / 2f + FileUtils.dpToPx(getContext(), 8);
            return new float[]{cx, cy, radius};
        }
        if (iconView.getVisibility() == VISIBLE) {
            LayoutParams params = (LayoutParams) iconView.getLayoutParams();
            // Icon margins are already relative to this view, so the centre is margin plus half
            // size and the radius is half the larger side, with no padding added.
            return new float[]{params.leftMargin + params.width / 2f, params.topMargin + params.height / 2f,
                    Math.max(params.width, params.height) / 2f};
        }
        return null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path is rebuilt every frame, so the hole follows the anchor if it moves between
        // draws.
        dimPath.reset();
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // Icon tips get no hole; the icon is a child, so super.dispatchDraw paints it above the
        // dim along with the message.
        if (anchor != null) {
            float[] target = getTarget();
            dimPath.addCircle(target[0], target[1], target[2], Path.Direction.CW);
        }
        canvas.drawPath(dimPath, dimPaint);
        super.dispatchDraw(canvas);
    }
}
