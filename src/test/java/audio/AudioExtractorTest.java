/*
 * Runs AudioExtractor.extractFromPath against Robolectric's shadow media extractor. A missing
 * source must throw IOException before any output file exists. A source with a video track and an
 * audio track must produce a file holding exactly the audio track's bytes.
 */
package audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioExtractorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void missingSourceThrowsAndWritesNothing() throws Exception {
        File dst = new File(folder.getRoot(), "out.mp3");
        try {
            // The trailing arguments match the copy test, so the absent source is the only
            // difference between the two cases.
            AudioExtractor.extractFromPath(new File(folder.getRoot(), "none.mp4").getPath(), dst.getPath(), -1, -1, true, false);
            fail("no IOException");
        } catch (IOException expected) {
        }
        assertFalse(dst.exists());
    }

    @Test
    public void copiesOnlyTheAudioTrack() throws Exception {
        String src = new File(folder.getRoot(), "clip.mp4").getPath();
        // The video track is registered first, so taking track 0 blindly would fail; its bytes 9,
        // 9, 9 must not reach the output.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[] {9, 9, 9});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[] {1, 2, 3, 4});
        File dst = new File(folder.getRoot(), "clip.mp3");

        AudioExtractor.extractFromPath(src, dst.getPath(), -1, -1, true, false);

        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(dst.toPath()));
    }
}
