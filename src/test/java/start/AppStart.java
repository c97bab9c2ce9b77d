/*
 * Helpers for tests that run the whole app. device resets static state and prepares the media,
 * permissions and artwork server. launch starts MainActivityNew and brings it to the home screen.
 * settle, waitFor and next advance the main looper while creating the services it asked for.
 * Robolectric does not create started services by itself, so startServices drains the queue of
 * start intents into real instances kept in services, and stopServices destroys them. texts and
 * localReceivers read the visible screen text and the local broadcast registrations for
 * assertions.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.activity.ThemeColorActivity;
import com.ixvodex.media.app.App;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import device.DeviceMedia;
import util.AlbumArtUtil;
import web.ArtworkSearchServer;

/**
 * Starts the app under Robolectric the way a device would: the media store served over a folder,
 * the permissions granted, MainActivityNew launched, the first-run policy screen passed through
 * its Start button and the theme screen, services the app starts created, and the main looper run
 * while the library loads on its background thread. The artwork search stand-in serves the sample
 * images (test resources "artwork/") until stopServices.
 */
public final class AppStart {

    /**
     * Granted on the shadow application in device, so the app's permission checks pass without
     * prompts.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS};

    /**
     * Holds one running instance per service class, reused when the same class is started again
     * and destroyed by stopServices.
     */
    private static final List<Service> services = new ArrayList<>();

    /**
     * Set by device and stopped by stopServices; each device call stops the old server before
     * starting a new one.
     */
    public static ArtworkSearchServer artworkSearch;

    private AppStart() {
    }

    /**
     * A fresh process on a device: no service left from a previous test, no tap remembered by the
     * click guard and no local broadcast receiver of its screens; then serves the sample media (or
     * the given folder) and grants the permissions.
     */
    public static App device(File mediaFolder) throws Exception {
        stopServices();
        // A static field reached by reflection; setting it to 0 clears the remembered tap time.
        Field lastClick = AlbumArtUtil.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
        // Clearing the singleton makes the next getInstance build a manager for this test's
        // application rather than the previous test's.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        if (mediaFolder == null) {
            DeviceMedia.installSamples();
        } else {
            DeviceMedia.install(mediaFolder);
        }
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        artworkSearch = ArtworkSearchServer.start(new File(AppStart.class.getResource("/artwork").toURI()));
        return app;
    }

    /** Launches MainActivityNew, passes the first-run screens and waits for the home screen. */
    public static MainActivityNew launch() throws Exception {
        ActivityController<MainActivityNew> controller = Robolectric.buildActivity(MainActivityNew.class).setup();
        MainActivityNew main = controller.get();
        View start = main.findViewById(R.id.activity_splash_tvStart);
        // The Start button is visible only on a first run; on later runs the home screen loads
        // directly.
        if (start.getVisibility() == View.VISIBLE) {
            start.performClick();
            Intent themeIntent = shadowOf(main).getNextStartedActivity();
            ThemeColorActivity theme = Robolectric.buildActivity(ThemeColorActivity.class, themeIntent).setup().get();
            theme.findViewById(R.id.activity_theme_color_tvSet).performClick();
            // The theme screen's result code and intent are handed to MainActivityNew as if the
            // theme screen had returned to it.
            shadowOf(main).receiveResult(themeIntent, shadowOf(theme).getResultCode(), shadowOf(theme).getResultIntent());
        }
        // The home screen has appeared once mainFrameHolder holds a child view.
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.mainFrameHolder)).getChildCount() > 0);
        settle();
        return main;
    }

    /** Runs the main looper for a second of app time, creating the services the app started. */
    public static void settle() throws Exception {
        // Ten rounds of 100 ms of looper time make up the second. The 5 ms real sleep gives
        // background threads time to post their results.
        for (int i = 0; i < 10; i++) {
            startServices();
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A last pass picks up services started during the final round.
        startServices();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 400 rounds, about four seconds of real sleep and 20 seconds of looper time,
        // before it gives up.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            startServices();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Destroys the services the app started (their static instances go with them); stops the artwork search. */
    public static void stopServices() {
        if (artworkSearch != null) {
            artworkSearch.stop();
        }
        for (Service service : services) {
            try {
                service.onDestroy();
            } catch (IllegalArgumentException e) {
                // Left from a previous test: its receivers went with that test's application.
            }
        }
        // Cleared so the next startServices creates fresh instances.
        services.clear();
    }

    /** How many local broadcast receivers are registered for the action. */
    @SuppressWarnings("unchecked")
    public static int localReceivers(String action) throws Exception {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        // mActions is the manager's private map from action to receiver records. An action that
        // was never registered has no entry and counts as 0.
        List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        return records == null ? 0 : records.size();
    }

    /** The activity that the given one started last, created and shown as the device would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An activity started from the application context is recorded on the application's
        // shadow, not on the activity's.
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Built with the started intent, so the new activity sees its extras.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Every text on the screen that is shown within it, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE, or lies wholly off screen, is skipped together with all its
        // children, so texts in hidden containers are left out.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are not collected. The walk is depth first, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void startServices() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop empties the queue.
        while ((intent = shadow.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service running = null;
                for (Service s : services) {
                    if (s.getClass() == type) {
                        running = s;
                    }
                }
                // A class started for the first time is built and created. A repeat start reuses
                // the instance and only calls onStartCommand, as on a device.
                if (running == null) {
                    running = Robolectric.buildService(type, intent).create().get();
                    services.add(running);
                }
                // The startId passed is the number of running instances, not a count of starts.
                running.onStartCommand(intent, 0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
