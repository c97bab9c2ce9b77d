package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import data.Playlist;
import device.DeviceMedia;
import settings.BackgroundSettings;

@RunWith(RobolectricTestRunner.class)
public class PagesScratchSmokeTest {

    private static void pump(long ms) throws Exception {
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static String dump(RecyclerView rv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            sb.append(texts(rv.getChildAt(i))).append(" | ");
        }
        return sb.toString();
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + ";";
        if (v instanceof ViewGroup) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
            return sb.toString();
        }
        return "";
    }

    @Test
    public void smoke() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        DeviceMedia.installSamples();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        BackgroundSettings.getInstance().checkFirstShowPolicy();
        MainActivityNew activity = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        pump(3000);
        System.out.println("songs " + DataHolderNew.listMusicAllSorted.size());
        androidx.viewpager.widget.ViewPager vp = activity.findViewById(R.id.fragment_home_viewPager);
        HomeLike: {
        }
        for (int tab = 0; tab < 7; tab++) {
            vp.setCurrentItem(tab, false);
            pump(500);
        }
        vp.setCurrentItem(0, false);
        pump(300);
        // find pages
        BasePage[] pages = new BasePage[7];
        for (int i = 0; i < vp.getChildCount(); i++) {
            System.out.println("child " + vp.getChildAt(i).getClass().getSimpleName());
        }
        LibraryPage lib = null;
        for (int i = 0; i < vp.getChildCount(); i++) if (vp.getChildAt(i) instanceof LibraryPage) lib = (LibraryPage) vp.getChildAt(i);
        RecyclerView rv = lib.findViewById(R.id.page_rcView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        System.out.println("library rows: " + dump(rv));
        rv.getChildAt(1).performClick();
        pump(1500);
        System.out.println("current " + (app.currentAudio == null ? null : app.currentAudio.getDisplayName()));
        android.content.Intent started = shadowOf(app).getNextStartedService();
        System.out.println("started " + started + " ids=" + (started == null || started.getExtras() == null ? null : java.util.Arrays.toString(started.getLongArrayExtra(com.ixvodex.media.service.MediaPlaybackService.EXTRA_IDS))) + " index=" + (started == null ? null : started.getExtras()) + " instance=" + com.ixvodex.media.service.MediaPlaybackService.instance);
        app.database.historyDao().insert(DataHolderNew.listMusicAllSorted.get(2).getId(), 1000);
        app.database.historyDao().insert(DataHolderNew.listMusicAllSorted.get(0).getId(), 2000);

        vp.setCurrentItem(1, false);
        pump(300);
        PlaylistPage pp = null;
        for (int i = 0; i < vp.getChildCount(); i++) if (vp.getChildAt(i) instanceof PlaylistPage) pp = (PlaylistPage) vp.getChildAt(i);
        pp.findViewById(R.id.page_playlist_tvAdd).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        EditText et = (EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
        et.setText("Road trip");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(200);
        RecyclerView prv = pp.findViewById(R.id.page_rcView);
        prv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        prv.layout(0, 0, 480, 1600);
        System.out.println("playlist rows: " + dump(prv));
        boolean found = false;
        for (Playlist p : Playlist.getAll(null, app)) found |= "Road trip".equals(p.getName());
        assertTrue(found);

        for (int tab = 2; tab <= 6; tab++) {
            vp.setCurrentItem(tab, false);
            pump(500);
            for (int i = 0; i < vp.getChildCount(); i++) {
                View c = vp.getChildAt(i);
                RecyclerView r = c.findViewById(R.id.page_rcView);
                r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                r.layout(0, 0, 480, 1600);
                System.out.println("tab " + tab + " " + c.getClass().getSimpleName() + ": " + dump(r) + " empty=" + ((TextView) c.findViewById(R.id.page_tvEmpty)).getVisibility());
            }
        }
        vp.setCurrentItem(5, false);
        pump(300);
        VideoPage vpg = VideoPage.current;
        RecyclerView vr = vpg.findViewById(R.id.page_rcView);
        vr.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        vr.layout(0, 0, 480, 1600);
        vr.getChildAt(0).performClick();
        pump(200);
        vr.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        vr.layout(0, 0, 480, 1600);
        System.out.println("video level2: " + ((TextView) vpg.findViewById(R.id.page_video_tvFolder)).getText() + " " + dump(vr) + " items=" + app.getItems().size());
        assertTrue(VideoPage.handleBackPressed());
        assertTrue(!VideoPage.handleBackPressed());
        vp.setCurrentItem(6, false);
        pump(300);
        HistoryPage hp = null;
        for (int i = 0; i < vp.getChildCount(); i++) if (vp.getChildAt(i) instanceof HistoryPage) hp = (HistoryPage) vp.getChildAt(i);
        RecyclerView hr = hp.findViewById(R.id.page_rcView);
        hr.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        hr.layout(0, 0, 480, 1600);
        System.out.println("history rows: " + dump(hr));
        hr.getChildAt(1).performClick();
        pump(500);
        shadowOf(app).getNextStartedService();
        android.content.Intent s2 = shadowOf(app).getNextStartedService();
        System.out.println("history started " + s2 + " " + (s2 == null || s2.getExtras() == null ? null : java.util.Arrays.toString(s2.getLongArrayExtra(com.ixvodex.media.service.MediaPlaybackService.EXTRA_IDS)) + " " + s2.getExtras()));
    }
}
