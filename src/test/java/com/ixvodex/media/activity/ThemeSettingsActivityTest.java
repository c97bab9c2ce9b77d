/*
 * End-to-end Robolectric tests for the theme settings reached from the main screen's slide menu:
 * choosing a colour, choosing a bundled or gallery background image with blur and dim, and timed
 * change modes. `AppStart` helpers set up the device, launch `MainActivityNew` and return the next
 * started activity, so each step passes the activity it opened to the next. Colour and image
 * changes only take effect through a reload card that calls System.exit after a delay. `restart`
 * therefore traps that exit, checks the alarm it scheduled and relaunches the main screen before
 * values are read back from the `BackgroundSettings` singleton.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.app.App;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

import settings.BackgroundSettings;
import start.AppStart;
import util.AlbumArtUtil;

@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsActivityTest {

    /**
     * Runs after every test so that services started by one launch do not carry over into the next
     * test.
     */
    @After
    public void stopServices() {
        AppStart.stopServices();
    }

    /** The slide menu's Theme row. */
    private static ThemeSettingsActivity settings(MainActivityNew main) throws Exception {
        // The menu icon opens the slide menu before its theme row can be clicked. `AppStart.next`
        // returns the activity that click started.
        main.findViewById(R.id.fragment_home_actionbar_ivMenu).performClick();
        main.findViewById(R.id.view_slide_menu_theme).performClick();
        return AppStart.next(main);
    }

    /**
     * Goes through the theme settings screen to its image row and returns the image picker it
     * opens.
     */
    private static ThemeImageActivity image(MainActivityNew main) throws Exception {
        ThemeSettingsActivity settings = settings(main);
        settings.findViewById(R.id.activity_theme_settings_rlImage).performClick();
        return AppStart.next(settings);
    }

    private static void drag(SeekBar bar, float fraction) {
        // Taps at a fraction of the bar's track, skipping its padding. With padding 10 on each
        // side and width 220, fraction 0.4 gives x = 10 + 0.4 × 200 = 90. A SeekBar moves its
        // progress to the touched point on down, and up ends the gesture.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /**
     * Confirms the screen's reload card, runs its restart with System.exit kept from ending the
     * tests, and launches what the restart alarm starts.
     */
    private static MainActivityNew restart(Activity screen, int reloadCard) throws Exception {
        screen.findViewById(reloadCard).performClick();
        // The current manager is kept so the finally block can restore it. Left in place, the
        // replacement would make every later System.exit throw.
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only exit is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit before the JVM ends. The exception surfaces from
                // the looper idle below.
                throw new SecurityException("exit");
            }
        });
        try {
            // Idling two seconds runs the delayed restart. If the idle returns without an exit,
            // fail reports that no restart happened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            fail("no restart");
        } catch (SecurityException e) {
            // System.exit was called.
        } finally {
            System.setSecurityManager(none);
        }
        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        // The restart is expected to leave an alarm whose PendingIntent opens `MainActivityNew`.
        // The shadows expose the intent saved in it.
        Intent start = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivityNew.class.getName(), start.getComponent().getClassName());
        // A fresh main screen is launched in place of the one the alarm would start.
        return AppStart.launch();
    }

    @Test
    public void themeRowOpensSettingsWhoseColourRowPicksTheColourAndRestarts() throws Exception {
        // The returned App supplies the expected theme colours through `getColorForTheme`.
        App app = AppStart.device(null);
        ThemeSettingsActivity settings = settings(AppStart.launch());
        assertTrue(AppStart.texts(settings.getWindow().getDecorView())
                .containsAll(Arrays.asList("Theme", "Colour", "Image", "None", "Daily", "Custom")));
        settings.findViewById(R.id.activity_theme_settings_rlColor).performClick();
        ThemeColorActivity colors = AppStart.next(settings);
        View swatch = colors.findViewById(R.id.view_select_theme_select_7);
        swatch.performClick();
        // settle lets layout finish, so the check mark's left and top are final before they are
        // compared with swatch 7's.
        AppStart.settle();
        View check = colors.findViewById(R.id.view_select_theme_ivCb);
        assertEquals(Arrays.asList(swatch.getLeft(), swatch.getTop()), Arrays.asList(check.getLeft(), check.getTop()));
        // Swatch 0 is painted with App's colour for theme 0, which shows that swatches take their
        // colours from `getColorForTheme`.
        assertEquals(app.getColorForTheme(0), ((ColorDrawable) colors.findViewById(R.id.view_select_theme_select_0).getBackground()).getColor());
        // Set stores the choice before the reload card is used.
        colors.findViewById(R.id.activity_theme_color_actionbar_tvSet).performClick();

        MainActivityNew main = restart(colors, R.id.activity_theme_color_cvReload);
        assertEquals(7, BackgroundSettings.getInstance().getColorIndex());
        // After the restart, the new main screen's tab layout carries theme 7's colour.
        assertEquals(app.getColorForTheme(7), ((ColorDrawable) main.findViewById(R.id.fragment_home_tablayout).getBackground()).getColor());
    }

    @Test
    public void imageRowSavesABundledImageBlurredAndDimmedThenAGalleryImage() throws Exception {
        App app = AppStart.device(null);
        ThemeImageActivity image = image(AppStart.launch());
        assertTrue(AppStart.texts(image.getWindow().getDecorView()).containsAll(Arrays.asList("Dim", "Blur")));
        ((RecyclerView) image.findViewById(R.id.activity_theme_image_rcView)).getChildAt(2).performClick();
        // Each child n of the image list maps to file n − 1 of `AlbumArtUtil.getImageFiles`, as
        // the path check after the restart shows. Child 0 opens the gallery, as the second half of
        // the test uses it.
        SeekBar blur = image.findViewById(R.id.activity_theme_image_llBlur_sb);
        SeekBar dim = image.findViewById(R.id.activity_theme_image_llOverlay_sb);
        drag(blur, 0.4f);
        drag(dim, 0.6f);
        // The overlay's alpha follows dim progress out of 100 while dragging, so progress 60 gives
        // alpha 0.6.
        assertEquals(dim.getProgress() / 100f, image.findViewById(R.id.activity_theme_image_overlay).getAlpha(), 0.001f);
        image.findViewById(R.id.activity_theme_image_actionbar_tvDone).performClick();

        MainActivityNew main = restart(image, R.id.activity_theme_image_cvReload);
        BackgroundSettings background = BackgroundSettings.getInstance();
        assertEquals(BackgroundSettings.BackgroundType.IMAGE, background.getBackgroundType());
        assertEquals(AlbumArtUtil.getImageFiles().get(1).getPath(), background.getDefaultImagePath());
        // Confirms that both drags really changed the bars, so the equality checks below compare
        // meaningful values.
        assertTrue(blur.getProgress() > 0 && dim.getProgress() > 30);
        assertEquals(blur.getProgress(), background.getBlurProgress());
        assertEquals(dim.getProgress(), background.getOverlayProgress());
        // The slide menu overlay on the relaunched screen uses the same dim alpha.
        assertEquals(dim.getProgress() / 100f, main.findViewById(R.id.view_slide_menu_overlay).getAlpha(), 0.001f);
        ImageView slideBackground = main.findViewById(R.id.view_slide_menu_ivBg);
        // The blurred background loads asynchronously, so the test waits until the slide menu
        // image holds a bitmap.
        AppStart.waitFor(() -> slideBackground.getDrawable() instanceof BitmapDrawable);

        image = image(main);
        RecyclerView images = image.findViewById(R.id.activity_theme_image_rcView);
        // On reopening, the previously chosen row shows a drawable in its centre view.
        assertTrue(((ImageView) images.getChildAt(2).findViewById(R.id.activity_theme_image_item_ivCenter)).getDrawable() != null);
        images.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(image).getNextStartedActivityForResult();
        // The gallery row starts a chooser, and the pick intent sits in the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The result hands back a bundled image file as if it had been picked from the gallery.
        shadowOf(image).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(AlbumArtUtil.getImageFiles().get(2))));
        File folder = new File(app.getFilesDir(), "img");
        // The picked image is copied into files/img in the background. The copy is done once the
        // folder holds exactly one file.
        AppStart.waitFor(() -> folder.list().length == 1);
        image.findViewById(R.id.activity_theme_image_actionbar_tvDone).performClick();
        restart(image, R.id.activity_theme_image_cvReload);
        // The saved custom path is the copied file, not the picked uri.
        assertEquals(folder.listFiles()[0].getPath(), background.getCustomImagePath());
    }

    @Test
    public void changeModesMoveTheBackgroundOnAtTheChosenInterval() throws Exception {
        App app = AppStart.device(null);
        MainActivityNew main = AppStart.launch();
        ThemeSettingsActivity settings = settings(main);
        CheckBox none = settings.findViewById(R.id.activity_theme_settings_change_cbNo);
        CheckBox daily = settings.findViewById(R.id.activity_theme_settings_change_cbDaily);
        CheckBox custom = settings.findViewById(R.id.activity_theme_settings_change_cbCustom);
        View actionBar = settings.findViewById(R.id.activity_theme_settings_actionbar);
        BackgroundSettings background = BackgroundSettings.getInstance();
        daily.performClick();
        // Checking Daily saves DAILY and unchecks None at once.
        assertEquals(BackgroundSettings.ChangeMode.DAILY, background.getChangeMode());
        assertFalse(none.isChecked());

        custom.performClick();
        // The first item of the interval dialog gives 15 minutes, which the check box's label then
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Custom: every 0 h 15 min", custom.getText().toString());
        assertTrue(custom.isChecked() && !daily.isChecked());
        int color = background.getColorIndex();
        // Fourteen minutes of looper time leave the colour alone. The fifteenth minute advances
        // the index by one and repaints the action bars of both open screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals(color, background.getColorIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(color + 1, background.getColorIndex());
        assertEquals(app.getColorForTheme(color + 1), ((ColorDrawable) actionBar.getBackground()).getColor());
        assertEquals(app.getColorForTheme(color + 1), ((ColorDrawable) main.findViewById(R.id.fragment_home_actionbar).getBackground()).getColor());

        // Checking None cancels the timed change, so thirty more minutes leave the colour
        // unchanged.
        none.performClick();
        assertTrue(none.isChecked() && !custom.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(color + 1, background.getColorIndex());
    }
}
