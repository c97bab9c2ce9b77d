/*
 * Exercises the player's lyrics, queue and equalizer pages under Robolectric, using the app's real
 * classes. Each fake song gets a 10 s media info in ShadowMediaPlayer under a made-up path, plus
 * an AudioData in DataHolderNew.listMusicById, so code that resolves ids can find it. Intents
 * started from a host activity are captured and replayed into the activities they target. Work
 * posted to the main looper only runs when a test idles it. The After hook stops services after
 * every test, whether it passed or failed.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixvodex.media.activity.EditLyrics;
import com.ixvodex.media.activity.LyricsWebview;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.activity.PlayerActivity;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class PlayerPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        AppStart.stopServices();
    }

    private static AudioData song(long id) {
        // Each id gets its own path: id 2 gives /sdcard/Music/song2.mp3. The same string goes to
        // ShadowMediaPlayer and into AudioData, so a player given that path finds the media info.
        String path = "/sdcard/Music/song" + id + ".mp3";
        // MediaInfo(10000, 0) means a 10 000 ms duration and no preparation delay, matching the
        // duration of 10000 passed to AudioData.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioData data = new AudioData(id, "Song " + id, "Band", "Album", "",
                "content://media/external/audio/media/" + id, path, 10000, 1000, 0, "audio/mpeg");
        DataHolderNew.listMusicById.put(id, data);
        return data;
    }

    private static void layout(View view) {
        // Fixes the size at 1080x1920 px, because views built outside an activity window are never
        // measured. RecyclerView only creates its rows during layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void lyricsEditedFromTheLyricsPageAreShownForTheCurrentSong() {
        // Set before the view is built, so its first load already sees song 1.
        App.getInstance().currentAudio = song(1);
        // A bare Activity is enough as a host, and its shadow captures the intent that the edit
        // button starts.
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        LyricsView lyricsView = new LyricsView(player);
        lyricsView.load();
        // Nothing has been saved yet, so the empty message shows; the end of the test expects it
        // gone.
        assertEquals(View.VISIBLE, lyricsView.findViewById(R.id.widget_lyrics_tvEmpty).getVisibility());

        lyricsView.findViewById(R.id.widget_lyrics_tvEdit).performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        // Replaying the captured intent gives EditLyrics the same extras the lyrics view sent.
        EditLyrics editLyrics = Robolectric.buildActivity(EditLyrics.class, intent).setup().get();
        ((EditText) editLyrics.findViewById(R.id.activity_edit_lyrics_et)).setText("la la la");
        editLyrics.findViewById(R.id.activity_edit_lyrics_actionbar_tvSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the latest dialog confirms the save. Idling the main looper then
        // runs whatever that confirmation posted.
        shadowOf(Looper.getMainLooper()).idle();

        // load is called again so the view reads what was just saved; the empty message must then
        // be hidden.
        lyricsView.load();
        assertEquals("la la la", ((TextView) lyricsView.findViewById(R.id.widget_lyrics_tvLyrics)).getText().toString());
        assertEquals(View.GONE, lyricsView.findViewById(R.id.widget_lyrics_tvEmpty).getVisibility());
    }

    @Test
    public void lyricsCopiedFromTheWebSearchAreSavedAndAClosedSearchStopsListening() {
        App.getInstance().currentAudio = song(1);
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        LyricsView lyricsView = new LyricsView(player);
        lyricsView.load();
        lyricsView.findViewById(R.id.widget_lyrics_tvSearch).performClick();
        // The search activity is built from the host's captured intent, and its controller is kept
        // so the test can drive its lifecycle later.
        ActivityController<LyricsWebview> search = Robolectric.buildActivity(LyricsWebview.class, shadowOf(player).getNextStartedActivity()).setup();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // With text on the clipboard, the yes button of the help panel takes that text as lyrics
        // for the current song.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "do re mi"));
        search.get().findViewById(R.id.lyrics_webivew_help2_tvYes).performClick();
        lyricsView.load();
        assertEquals("do re mi", ((TextView) lyricsView.findViewById(R.id.widget_lyrics_tvLyrics)).getText().toString());

        // The search is taken through pause, stop and destroy. A clip set after that must not
        // reach its lyrics field, which still holds the first text.
        search.pause().stop().destroy();
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "fa so la"));
        assertEquals("do re mi", ((TextView) search.get().findViewById(R.id.lyrics_webivew_help2_tvLyrics)).getText().toString());
    }

    @Test
    public void tappingAQueueRowPlaysItAndTheHighlightFollowsTheService() {
        long[] ids = {1, 2, 3};
        for (long id : ids) {
            song(id);
        }
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // Opens the queue of ids 1, 2 and 3, starting at index 0.
        service.open(ids, 0);
        PlayingView playingView = new PlayingView(app);
        layout(playingView);
        RecyclerView list = playingView.findViewById(R.id.widget_playing_rv);

        // Child 2 is the third row, song id 3; all three rows fit in 1920 px, so children map to
        // queue positions.
        list.getChildAt(2).performClick();

        assertEquals(3, service.getAudioId());
        // Going back from id 3 should move the highlight to row 1 (id 2). The idle lets the change
        // reach the view, and the second layout rebinds the rows.
        service.previous();
        shadowOf(Looper.getMainLooper()).idle();
        layout(playingView);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.activity_playing_list_item_vf).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.activity_playing_list_item_vf).getVisibility());
        // Released before the After hook stops the service.
        playingView.release();
    }

    /** Taps (or long-presses) the preset row that shows the name. */
    private static void tapPreset(RecyclerView list, String name, boolean longPress) {
        // Gives the list 100 ms of main-looper time, so rows changed by the last action are
        // rebound before their texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Row texts are compared after trimming, and the first matching row is the one tapped.
            if (((TextView) list.getChildAt(i).findViewById(R.id.equalizer_item_tv)).getText().toString().trim().equals(name)) {
                if (longPress) {
                    list.getChildAt(i).performLongClick();
                } else {
                    list.getChildAt(i).performClick();
                }
                return;
            }
        }
        // Fails with the missing name instead of silently tapping nothing.
        throw new AssertionError("no preset " + name);
    }

    /** Types the name in the preset dialog and taps the button. */
    private static void presetDialog(String name, int button) {
        // The latest dialog is the one opened by the previous preset tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.favorite_view_rlAdd_et)).setText(name);
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapBar(SeekBar bar, float x) {
        // A down and an up at the same x, 10 ms apart, at mid height. A SeekBar moves its thumb to
        // the touched point, so x = width-1 gives the top level and x = 0 the bottom.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void equalizerBandsGoToTheServiceAndCustomBecomesANamedPreset() throws Exception {
        // Passing null uses the sample media. The home screen's player control then opens the
        // PlayerActivity that AppStart.next returns.
        AppStart.device(null);
        MainActivityNew main = AppStart.launch();
        main.findViewById(R.id.fragment_home_control_player).performClick();
        PlayerActivity player = AppStart.next(main);
        ((TabLayout) player.findViewById(R.id.tabLayout2)).getTabAt(2).view.performClick();
        // The pager scrolls to the page as frames are drawn.
        View screen = player.getWindow().getDecorView();
        // Tab 2 is the third tab, the equalizer page. Twenty frames with 50 ms of looper time each
        // give the pager about 1 s to scroll there.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // get(null) works because the field is static; this is the Equalizer that the band bars
        // drive.
        Field field = EqualizerView.class.getDeclaredField("equalizer");
        field.setAccessible(true);
        Equalizer equalizer = (Equalizer) field.get(null);
        View band = ((ViewGroup) player.findViewById(R.id.widget_equalizer_llBands)).getChildAt(0);
        SeekBar bar = band.findViewById(R.id.widget_equalizer_band_sb);
        RecyclerView list = player.findViewById(R.id.widget_equalizer_rvPresets);
        String custom = player.getString(R.string.eq_settings_custom);

        // The right end of band 0's bar gives 1500 millibels, which the row labels as +15.0 dB for
        // 60 Hz.
        tapBar(bar, bar.getWidth() - 1);
        assertEquals(1500, equalizer.getBandLevel((short) 0));
        assertEquals(Arrays.asList("60 Hz", "+15.0 dB"), AppStart.texts(band));
        // Tapping the custom preset opens a naming dialog; saving it as Loud stores the current
        // level of +1500.
        tapPreset(list, custom, false);
        presetDialog("Loud", R.id.favorite_view_rlAdd_tvOk);
        // The left end gives -1500. Picking Loud then restores +1500, which shows the preset kept
        // its own levels.
        tapBar(bar, 0);
        assertEquals(-1500, equalizer.getBandLevel((short) 0));
        tapPreset(list, "Loud", false);
        assertEquals(1500, equalizer.getBandLevel((short) 0));

        // Long-pressing a named preset opens the same dialog to rename it, so Loud becomes Mine. A
        // second long press then deletes Mine.
        tapPreset(list, "Loud", true);
        presetDialog("Mine", R.id.favorite_view_rlAdd_tvOk);
        tapPreset(list, "Mine", true);
        ShadowDialog.getLatestDialog().findViewById(R.id.favorite_view_rlAdd_tvDelete).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only the custom row is left, so the rename replaced Loud rather than adding a second
        // row.
        assertEquals(Collections.singletonList(custom), AppStart.texts(list));
    }
}
