// Stands in for the maker's base library (com.huyanh.base): its banner ad. There is no ad network
// here, so the banner stays empty and, once laid out, tells its listener that no ad came.
package com.huyanh.base.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import callback.AdListener;

public class Banner extends FrameLayout {
    private AdListener adListener;
    private boolean failureReported;

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
        failureReported = false;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adListener != null && !failureReported) {
            failureReported = true;
            post(reportFailure);
        }
    }

    private final Runnable reportFailure = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) adListener.onAdFailed();
        }
    };

    public void destroy() {
        removeCallbacks(reportFailure);
        adListener = null;
        removeAllViews();
    }
}
