/*
 * Checks that IVFilterColor passes a tint on to the ImageView it inflates as ivContent. It uses
 * PorterDuff SRC_IN, so the colour is drawn only where the image is opaque and its alpha is kept.
 */
package com.ixvodex.media.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IVFilterColorTest {

    @Test
    public void colorFilterTintsTheInflatedImageKeepingItsAlpha() {
        IVFilterColor view = new IVFilterColor(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        ImageView content = view.findViewById(R.id.ivContent);

        view.setColorFilter(Color.RED);

        // The expected filter is a new object, so the check compares colour and mode rather than
        // instance.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), content.getColorFilter());
    }
}
