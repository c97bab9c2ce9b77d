/*
 * Checks AlbumArtUtil.isClickAllowed as a shared time gate: after a 600 ms pause one call passes
 * and the immediate second is refused, twice over. The first pause clears any earlier call made in
 * the same run.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtUtilTest {

    @Test
    public void tapsWithin600msAreDropped() throws InterruptedException {
        Thread.sleep(600);
        assertTrue(AlbumArtUtil.isClickAllowed());
        assertFalse(AlbumArtUtil.isClickAllowed());
        Thread.sleep(600);
        assertTrue(AlbumArtUtil.isClickAllowed());
        assertFalse(AlbumArtUtil.isClickAllowed());
    }
}
