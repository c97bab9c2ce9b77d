/*
 * Wraps an inflated ImageView so callers can tint it: setColorFilter applies the colour with
 * SRC_IN, which keeps the image's shape and alpha and replaces its colours.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

public class IVFilterColor extends FrameLayout {

    private ImageView contentView;

    public IVFilterColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Init all view
     */
    private void initViews() {
        View view = FrameLayout.inflate(getContext(), R.layout.view_iv_filter_color, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Resolved from the inflated layout; the tint methods below act only on this view.
        contentView = view.findViewById(R.id.ivContent);
    }

    /**
     * set color Filter for contentView
     *
     * @param color colour applied with SRC_IN
     */
    public void setColorFilter(int color) {
        // If the layout has no view with this id, contentView is null and the call does nothing.
        if (contentView != null) {
            contentView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

}
