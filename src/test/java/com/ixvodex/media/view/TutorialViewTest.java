/*
 * Checks TutorialView's tap handling across two chained tips. A tap records the shown tip's key in
 * TutorialManager, hides the view and runs the callback. A callback that calls show again puts up
 * the next tip on the same view.
 */
package com.ixvodex.media.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.theme.TutorialCallback;
import common.TutorialManager;

@RunWith(RobolectricTestRunner.class)
public class TutorialViewTest {

    @Test
    public void tapMarksTheTipShownHidesAndLetsTheCallbackShowTheNext() {
        final TutorialView view = new TutorialView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        final View anchor = new View(RuntimeEnvironment.getApplication());
        final ArrayList<String> done = new ArrayList<>();
        // The second tip is shown with a null callback, so the second tap below only hides the
        // view.
        view.show(anchor, "Menu", "fragment_home_menu", new TutorialCallback() {
            @Override
            public void onDone() {
                done.add("menu");
                view.show(anchor, "Sort", "fragment_home_sort", null);
            }
        });
        assertEquals(View.VISIBLE, view.getVisibility());

        view.performClick();

        assertEquals("[menu]", done.toString());
        // After the first tap the menu key no longer asks to be shown, while the sort key still
        // does until its own tip is tapped.
        assertFalse(TutorialManager.getInstance().shouldShow("fragment_home_menu"));
        assertTrue(TutorialManager.getInstance().shouldShow("fragment_home_sort"));
        view.refresh();
        assertEquals(View.VISIBLE, view.getVisibility());

        view.performClick();

        // With no callback left to show another tip, the second tap leaves the view GONE.
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(TutorialManager.getInstance().shouldShow("fragment_home_sort"));
    }
}
