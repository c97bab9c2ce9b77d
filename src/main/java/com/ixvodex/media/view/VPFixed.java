/*
 * Both touch entry points pass the event to ViewPager and turn that exception into false, so the
 * gesture carries on with later events.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that drops the "pointerIndex out of range" IllegalArgumentException that multi-touch
 * can raise in ViewPager's touch handling, instead of crashing.
 */
public class VPFixed extends ViewPager {

    public VPFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Reports the event as not consumed.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Not intercepting leaves the event for the children.
            return false;
        }
    }
}
