/*
 * Drives MainActivityNew and the screens it opens under Robolectric: first-run policy and theme
 * choice, permission denial, the song list and mini player, listener cleanup on destroy, drawer,
 * tabs and back navigation, the slide menu's promoted apps and games, tutorial tips, update
 * prompts driven by a written config file, and the widget help pager. Each test begins with
 * AppStart.device(null) and opens screens through Robolectric or AppStart.launch, and the After
 * hook calls AppStart.stopServices. Settings and config written in one launch are still there on a
 * later launch in the same test, which several tests rely on.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.huyanh.base.model.BaseConfig;
import com.huyanh.base.model.Settings;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import app.home.HomeFragment;
import app.theme.LibraryPage;
import common.TutorialManager;
import data.AppSettings;
import settings.BackgroundSettings;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNewTest {

    @After
    public void stopServices() {
        AppStart.stopServices();
    }

    /**
     * The pager is null until the home content exists, so several tests wait for it before
     * touching tabs or colours.
     */
    private static ViewGroup pager(MainActivityNew main) {
        return main.findViewById(R.id.fragment_home_viewPager);
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Draws 600 ms of frames: Robolectric lays views out but does not draw them, and drawing moves the drawer. */
    private static void drawFrames(Activity activity) {
        // The bitmap matches the decor view's laid-out size, so this only works after layout; 30
        // draws with 20 ms of looper time each make up the 600 ms.
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The update settings of the config stand-in, as the config server would send them. */
    private static void config(App app, int status, String version) throws Exception {
        // offset_show stays fixed while status and version vary per test; statuses 0, 1 and 2 are
        // used below.
        String json = "{\"update\": {\"offset_show\": 86400, \"status\": " + status + ", \"version\": \"" + version + "\"}}";
        Files.write(new File(app.getFilesDir(), BaseConfig.CONFIG_FILE_NAME).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstRunShowsPolicyThenThemePickStoresColourAndHidesSplash() throws Exception {
        App app = AppStart.device(null);
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        View start = main.findViewById(R.id.activity_splash_tvStart);
        TextView link = main.findViewById(R.id.tvPolicyLink);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals("http://policy.example/android/apps/policy/apps.php?id=4",
                ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());

        // Tapping start must request a result with code 123; the request's intent is then used to
        // build the theme screen itself.
        start.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(123, request.requestCode);
        ThemeColorActivity theme = Robolectric.buildActivity(ThemeColorActivity.class, request.intent).setup().get();
        // Choosing theme 5 and pressing set must finish the theme screen, save colour index 5 and
        // clear the first-show policy flag.
        theme.findViewById(R.id.view_select_theme_select_5).performClick();
        theme.findViewById(R.id.activity_theme_color_tvSet).performClick();
        assertTrue(theme.isFinishing());
        assertEquals(5, BackgroundSettings.getInstance().getColorIndex());
        assertFalse(BackgroundSettings.getInstance().isFirstShowPolicy());

        // Hands the theme screen's result code and intent back to the main screen by hand. After
        // that the splash must be gone, and once the pager exists the tab bar must use theme 5's
        // colour.
        shadowOf(main).receiveResult(request.intent, shadowOf(theme).getResultCode(), shadowOf(theme).getResultIntent());
        assertEquals(View.GONE, main.findViewById(R.id.activity_main2_splash).getVisibility());
        AppStart.waitFor(() -> pager(main) != null);
        assertEquals(app.getColorForTheme(5), ((ColorDrawable) main.findViewById(R.id.fragment_home_tablayout).getBackground()).getColor());
    }

    @Test
    public void deniedPermissionShowsToastAndFinishes() throws Exception {
        App app = AppStart.device(null);
        // Every permission in AppStart.PERMISSIONS is denied before launch, so the activity must
        // ask for all of them with request code 1.
        shadowOf(app).denyPermissions(AppStart.PERMISSIONS);
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(AppStart.PERMISSIONS.length, request.requestedPermissions.length);

        // Four denial results are passed back, one for each requested permission.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        main.onRequestPermissionsResult(1, request.requestedPermissions, denied);
        assertEquals(main.getString(R.string.permision_request), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeListsSongsAndMiniPlayerRestoresLastTrack() throws Exception {
        AppStart.device(null);
        MainActivityNew first = AppStart.launch();
        // Child 0 of the pager is the songs page, and its list must hold the four songs of the
        // library AppStart.device prepared.
        LibraryPage songs = (LibraryPage) pager(first).getChildAt(0);
        assertEquals(4, ((RecyclerView) songs.findViewById(R.id.page_rcView)).getAdapter().getItemCount());
        AudioData stone = null;
        // If no track is named Stone Song, stone stays null and the next line throws.
        for (AudioData audio : DataHolderNew.listMusicAllSorted) {
            if (audio.getDisplayName().equals("Stone Song")) {
                stone = audio;
            }
        }
        // Stores that track's id as the last played audio; the next launch must show its title and
        // artist in the mini player.
        AppSettings.getInstance(null).setLastAudioId(stone.getId());

        MainActivityNew main = AppStart.launch();
        assertEquals("Stone Song", text(main, R.id.view_control_player_tvName));
        assertEquals("The Pebbles", text(main, R.id.view_control_player_tvArtist));
    }

    @Test
    public void closedHomeScreenLeavesNoListenerBehind() throws Exception {
        App app = AppStart.device(null);
        // Called before the activity is built, unlike in the first-run test, and the pager is then
        // expected to appear without going through the theme screen.
        BackgroundSettings.getInstance().checkFirstShowPolicy();
        ActivityController<MainActivityNew> controller = Robolectric.buildActivity(MainActivityNew.class).setup();
        MainActivityNew main = controller.get();
        AppStart.waitFor(() -> pager(main) != null);
        // A pause and resume cycle must not queue a second load task.
        controller.pause().resume();
        assertEquals(1, main.loadTasks.size());
        HomeFragment home = main.mainFragment;
        View menu = main.findViewById(R.id.activity_main2_rlMenu);
        // Both the home fragment and the slide menu view must be subscribed while the screen is
        // alive, so the unregister checks below prove something.
        assertTrue(EventBus.getDefault().isRegistered(home) && EventBus.getDefault().isRegistered(menu));

        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(home));
        assertFalse(EventBus.getDefault().isRegistered(menu));
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so this
        // shows the play-action receiver is gone after destroy.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MediaPlaybackService.ACTION_PLAY)));
    }

    @Test
    public void menuOpensDrawerTabsSwitchPagesAndBackReturnsToFirstTabThenFinishes() throws Exception {
        AppStart.device(null);
        MainActivityNew main = AppStart.launch();
        main.findViewById(R.id.fragment_home_actionbar_ivMenu).performClick();
        // The click starts the drawer's slide; drawFrames moves it far enough for isDrawerOpen to
        // report true.
        drawFrames(main);
        DrawerLayout drawer = main.findViewById(R.id.activity_main2_drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // A tap 5 px from the right edge lands outside the open drawer, and the drawer closes once
        // frames are drawn again.
        float x = drawer.getWidth() - 5;
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 100, 0));
        drawFrames(main);
        assertFalse(drawer.isDrawerVisible(Gravity.LEFT));

        TabLayout tabs = main.findViewById(R.id.fragment_home_tablayout);
        ViewPager pager = (ViewPager) pager(main);
        View sort = main.findViewById(R.id.fragment_home_actionbar_ivSort);
        // Each tab click must move the pager; tab 1 hides the sort button and tab 2 shows it
        // again.
        tabs.getTabAt(1).view.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, sort.getVisibility());
        tabs.getTabAt(2).view.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, sort.getVisibility());

        // Back from a later tab returns to tab 0 without finishing; a second back then finishes
        // the activity.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void slideMenuPromotesAppsAndGameOpeningAnInstalledAppElseItsScreen() throws Exception {
        App app = AppStart.device(null);
        // Registers a launcher activity for that component, so the package manager reports its
        // package as installed when the menu is built.
        ComponentName radio = new ComponentName("com.example.radioplayer", "com.example.radioplayer.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(radio);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(radio, launcher);
        MainActivityNew main = AppStart.launch();
        ViewGroup apps = main.findViewById(R.id.view_slide_menu_ads);
        ViewGroup games = main.findViewById(R.id.view_slide_menu_ig);
        // The test waits for the games block to become visible before opening the drawer and
        // reading its rows.
        AppStart.waitFor(() -> games.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.fragment_home_actionbar_ivMenu).performClick();
        drawFrames(main);
        ((View) apps.getParent().getParent()).scrollTo(0, 99999);
        assertEquals(Arrays.asList("More apps", "Radio Player", "Video Editor"), AppStart.texts(apps));
        assertEquals(Arrays.asList("Games", "Puzzle Blocks"), AppStart.texts(games));

        // Row 1 names the installed package, so its click must start that component; row 2 is not
        // installed and must open the in-app screen titled with its name, as the game row does.
        apps.getChildAt(1).findViewById(R.id.more_app_item_all).performClick();
        assertEquals(radio, shadowOf(main).getNextStartedActivity().getComponent());
        apps.getChildAt(2).findViewById(R.id.more_app_item_all).performClick();
        assertEquals("Video Editor", text(AppStart.next(main), R.id.more_app_screen_title));
        games.getChildAt(1).performClick();
        assertEquals("Puzzle Blocks", text(AppStart.next(main), R.id.more_app_screen_title));

        // With status 0 and version 1 in the config, the next launch must hide the apps block, its
        // divider line and the games block.
        config(app, 0, "1");
        MainActivityNew again = AppStart.launch();
        AppStart.settle();
        assertEquals(View.GONE, again.findViewById(R.id.view_slide_menu_ads).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.view_slide_menu_ads_line).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.view_slide_menu_ig).getVisibility());
    }

    @Test
    public void homeTipsShowInOrderOncePerInstall() throws Exception {
        AppStart.device(null);
        MainActivityNew main = AppStart.launch();
        View tutorial = main.findViewById(R.id.activity_main2_tutorial);
        int[] tips = {R.string.tutorial_msg_fragment_home_menu, R.string.tutorial_msg_fragment_home_sort,
                R.string.tutorial_msg_fragment_home_search};
        // The tips must come in this order: menu, sort, search. Each one is dismissed by tapping
        // the overlay, and AppStart.settle runs before the next tip is awaited.
        for (int tip : tips) {
            AppStart.waitFor(() -> tutorial.getVisibility() == View.VISIBLE);
            assertTrue(AppStart.texts(tutorial).contains(main.getString(tip)));
            tutorial.performClick();
            AppStart.settle();
        }
        assertEquals(View.GONE, tutorial.getVisibility());
        // After the last tip, the search tip is recorded as shown, so a fresh launch must keep the
        // overlay hidden even after two settle passes.
        assertFalse(TutorialManager.getInstance().shouldShow("fragment_home_search"));

        MainActivityNew again = AppStart.launch();
        AppStart.settle();
        AppStart.settle();
        assertEquals(View.GONE, again.findViewById(R.id.activity_main2_tutorial).getVisibility());
    }

    @Test
    public void forcedUpdatePromptCannotBeDismissedAndWaitsOutItsOffset() throws Exception {
        App app = AppStart.device(null);
        // Status 2 is the forced case: the dialog must not be cancellable, its negative button
        // must be hidden, and its show time must be stored.
        config(app, 2, "1");
        long before = System.currentTimeMillis();
        AppStart.launch();
        AppStart.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The stored show time being no earlier than the moment before launch proves it was
        // written by this launch.
        assertTrue(Settings.getInstance().getTimeShowUpdate() >= before);

        // A second launch must not raise a new dialog, so the latest dialog is still the same
        // instance.
        AppStart.launch();
        AppStart.settle();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void optionalUpdatePromptOnlyWhenConfigAsksForIt() throws Exception {
        App app = AppStart.device(null);
        // With status 0 no prompt appears even for version 99; status 1 with the same version must
        // give a cancellable dialog whose negative button reads the later string.
        config(app, 0, "99");
        AppStart.launch();
        AppStart.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        config(app, 1, "99");
        AppStart.launch();
        AppStart.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(app.getString(R.string.update_dialog_later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void widgetRowOpensHelpThatPagesThroughFourCaptionedSteps() throws Exception {
        AppStart.device(null);
        MainActivityNew main = AppStart.launch();
        main.findViewById(R.id.fragment_home_actionbar_ivMenu).performClick();
        drawFrames(main);
        main.findViewById(R.id.view_slide_menu_widget).performClick();
        // The help screen is reached from the widget row of the slide menu, opened after drawing
        // frames so the row is on screen.
        HelpWidget help = AppStart.next(main);
        int[] steps = {R.string.widget_name_demo_step1, R.string.widget_name_demo_step2,
                R.string.widget_name_demo_step3, R.string.widget_name_demo_step4};
        for (int step : steps) {
            // Each expected caption is the step string with its xxxxxx placeholder replaced by the
            // app name.
            String caption = main.getString(step).replace("xxxxxx", main.getString(R.string.app_name));
            assertEquals(caption, text(help, R.id.activity_help_widget_tvStep));
            help.findViewById(R.id.activity_widget_ivNext).performClick();
        }
        // Four next presses over four pages leave the pager on index 3, so next on the last page
        // does not move past it.
        assertEquals(3, ((ViewPager) help.findViewById(R.id.activity_help_widget_vp)).getCurrentItem());
    }
}
