package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.activity.EditLyrics;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import data.AppSettings;
import data.EqualizerPreset;

@RunWith(RobolectricTestRunner.class)
public class PlayerPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static AudioData song(long id) {
        String path = "/sdcard/Music/song" + id + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioData data = new AudioData(id, "Song " + id, "Band", "Album", "",
                "content://media/external/audio/media/" + id, path, 10000, 1000, 0, "audio/mpeg");
        DataHolderNew.listMusicById.put(id, data);
        return data;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void lyricsEditedFromTheLyricsPageAreShownForTheCurrentSong() {
        App.getInstance().currentAudio = song(1);
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        LyricsView lyricsView = new LyricsView(player);
        lyricsView.load();
        assertEquals(View.VISIBLE, lyricsView.findViewById(R.id.widget_lyrics_tvEmpty).getVisibility());

        lyricsView.findViewById(R.id.widget_lyrics_tvEdit).performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        EditLyrics editLyrics = Robolectric.buildActivity(EditLyrics.class, intent).setup().get();
        ((EditText) editLyrics.findViewById(R.id.activity_edit_lyrics_et)).setText("la la la");
        editLyrics.findViewById(R.id.activity_edit_lyrics_actionbar_tvSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        lyricsView.load();
        assertEquals("la la la", ((TextView) lyricsView.findViewById(R.id.widget_lyrics_tvLyrics)).getText().toString());
        assertEquals(View.GONE, lyricsView.findViewById(R.id.widget_lyrics_tvEmpty).getVisibility());
    }

    @Test
    public void tappingAQueueRowPlaysItAndTheHighlightFollowsTheService() {
        long[] ids = {1, 2, 3};
        for (long id : ids) {
            song(id);
        }
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        service.open(ids, 0);
        PlayingView playingView = new PlayingView(app);
        layout(playingView);
        RecyclerView list = playingView.findViewById(R.id.widget_playing_rv);

        list.getChildAt(2).performClick();

        assertEquals(3, service.getAudioId());
        service.previous();
        shadowOf(Looper.getMainLooper()).idle();
        layout(playingView);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.activity_playing_list_item_vf).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.activity_playing_list_item_vf).getVisibility());
        playingView.release();
    }

    @Test
    public void handSetBandsBecomeCustomWhichCanBeSavedRenamedAndDeleted() {
        final List<EqualizerPreset> asked = new ArrayList<>();
        EqualizerView equalizerView = new EqualizerView(app);
        equalizerView.setEqualizerSettingsListener(new EqualizerSettingsListener() {
            @Override
            public void onCreate(EqualizerView view, EqualizerPreset preset) {
                asked.add(preset);
            }

            @Override
            public void onEdit(EqualizerView view, EqualizerPreset preset) {
                asked.add(preset);
            }
        });
        layout(equalizerView);
        List<EqualizerPreset> presets = EqualizerPreset.getPresets(null);
        int custom = presets.size() - 1;

        SeekBar band = (SeekBar) ((android.view.ViewGroup) equalizerView.findViewById(R.id.widget_equalizer_llBands))
                .getChildAt(0).findViewById(R.id.widget_equalizer_band_sb);
        band.setProgress(band.getMax());
        shadowOf(band).getOnSeekBarChangeListener().onStopTrackingTouch(band);
        assertEquals(custom, AppSettings.getInstance(null).equalizerPresetIndex);
        assertEquals(1500, presets.get(custom).getLevels()[0]);

        // Custom tapped again: the listener is asked for a name, and PlayerActivity saves it
        RecyclerView list = equalizerView.findViewById(R.id.widget_equalizer_rvPresets);
        list.scrollToPosition(custom);
        layout(equalizerView);
        list.findViewHolderForAdapterPosition(custom).itemView.performClick();
        assertSame(presets.get(custom), asked.get(0));
        asked.get(0).saveAs("Loud");
        equalizerView.refreshList();
        layout(equalizerView);

        list.findViewHolderForAdapterPosition(custom).itemView.performLongClick();
        assertEquals("Loud", asked.get(1).getName());
        equalizerView.renamePreset("Mine");
        assertEquals("Mine", presets.get(custom).getName());
        equalizerView.deletePreset();
        assertFalse(presets.contains(asked.get(1)));
        assertEquals(0, AppSettings.getInstance(null).equalizerPresetIndex);
    }
}
