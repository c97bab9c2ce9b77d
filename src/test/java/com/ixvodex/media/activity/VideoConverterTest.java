/*
 * Robolectric tests for turning a video into an audio file from the slide menu. `convert` walks
 * through the menu, the video list, the converter and its name dialog. It then waits for either a
 * new dialog or a toast, and the tests confirm or cancel that result dialog. The first test checks
 * that the output equals the sound-track samples of the same clip, is registered in the library
 * with its size, and that a repeated name gets a numeric suffix. The other tests cover the failure
 * toast and opening the converted list from two places.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Arrays;

import playback.PlaybackControl;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterTest {

    @After
    public void stopServices() {
        AppStart.stopServices();
    }

    /** Slide menu → Video to MP3 → the sample video → check → OK on the name typed, or on the default one (null); waits for the result. */
    private static VideoConverter convert(MainActivityNew main, String fileName) throws Exception {
        main.findViewById(R.id.fragment_home_actionbar_ivMenu).performClick();
        main.findViewById(R.id.view_slide_menu_video_converter).performClick();
        SelectVideoConvert select = AppStart.next(main);
        ViewGroup list = select.findViewById(R.id.activity_video_rcView);
        // The video list fills in the background, so its first row is clicked only once it exists.
        AppStart.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        VideoConverter converter = AppStart.next(select);
        converter.findViewById(R.id.activity_video_converter_actionbar_ivCheck).performClick();
        // The check button opens a name dialog, whose custom view holds the name field as its
        // first child.
        AlertDialog name = dialog();
        if (fileName != null) {
            ((EditText) ((ViewGroup) name.findViewById(R.id.custom)).getChildAt(0)).setText(fileName);
        }
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Conversion runs in the background. Success replaces the latest dialog and failure shows
        // a toast, so either one ends the wait.
        AppStart.waitFor(() -> dialog() != name || ShadowToast.getLatestToast() != null);
        return converter;
    }

    private static AlertDialog dialog() {
        // Returns the latest dialog Robolectric recorded, cast to the appcompat type the converter
        // screens use.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void convertsVideoToItsAudioTrackAndSuffixesATakenName() throws Exception {
        AppStart.device(null);
        MainActivityNew main = AppStart.launch();
        // The name contains a dot, and the output is Live.Take.mp3, so ".mp3" is appended rather
        // than replacing text after the dot.
        VideoConverter converter = convert(main, "Live.Take");
        assertEquals(main.getString(R.string.vc_dialog_title), ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        // Positive on the result dialog closes the converter.
        assertTrue(converter.isFinishing());
        File folder = new File(Environment.getExternalStorageDirectory(), "Music/AudioConverted");
        File mp3 = new File(folder, "Live.Take.mp3");
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // The expected bytes are the raw samples of every track whose handler is "soun", joined in
        // order. Exact equality means the output holds nothing besides those samples.
        for (Track t : MovieCreator.build(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4").getPath()).getTracks()) {
            if (t.getHandler().equals("soun")) {
                for (Sample sample : t.getSamples()) {
                    sample.writeTo(Channels.newChannel(track));
                }
            }
        }
        // A non-empty track rules out two empty arrays comparing equal.
        assertTrue(track.size() > 0);
        assertArrayEquals(track.toByteArray(), Files.readAllBytes(mp3.toPath()));
        // The converted file is added to the shared library list, with its size matching the file
        // on disk.
        AudioData song = DataHolderNew.listMusicAllSorted.stream().filter(a -> a.getData().equals(mp3.getPath())).findFirst().get();
        assertEquals(mp3.length(), song.getSize());

        // Converting again under the same name keeps the first file. The second file gets "_" plus
        // ten digits, and it sorts after Live.Take.mp3 because '.' sorts before '_'.
        convert(main, "Live.Take");
        String[] names = folder.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[1], names[1].matches("Live\\.Take_\\d{10}\\.mp3"));
    }

    @Test
    public void aVideoWithNoAudioTrackFailsWithAToast() throws Exception {
        AppStart.device(null);
        // Clearing the extractor shadow leaves the clip with no audio track for the converter to
        // find.
        ShadowMediaExtractor.reset();
        MainActivityNew main = AppStart.launch();
        convert(main, null);
        assertEquals("Conversion Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void convertedListOpensFromConverterAndSlideMenuAndPlays() throws Exception {
        App app = AppStart.device(null);
        MainActivityNew main = AppStart.launch();
        VideoConverter converter = convert(main, null);
        // Negative on the result dialog opens the converted list instead of only closing.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.settle();
        AudioConverted list = AppStart.next(converter);
        assertTrue(AppStart.texts(list.getWindow().getDecorView()).contains("clip"));
        ((ViewGroup) list.findViewById(R.id.simple_list_rcView)).getChildAt(0).performClick();
        // Clicking the row plays the converted file, whose display name is the clip's name.
        AppStart.waitFor(() -> PlaybackControl.isPlaying() && "clip".equals(app.currentAudio.getDisplayName()));

        // The original main screen's slide menu opens the same list.
        main.findViewById(R.id.view_slide_menu_audio_converted).performClick();
        assertTrue(AppStart.texts(AppStart.next(main).getWindow().getDecorView()).contains("clip"));
    }
}
