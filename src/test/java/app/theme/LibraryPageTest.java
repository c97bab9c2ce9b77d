/*
 * Checks that LibraryPage.sort orders four songs correctly under each of its eight sort types,
 * comparing the resulting id sequence with a table of expected orders.
 */
package app.theme;

import static org.junit.Assert.assertArrayEquals;

import com.ixvodex.media.media.AudioData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryPageTest {

    /**
     * Only the id, title, length, date added and size differ between songs, and no two songs tie
     * on any key, so each sort type has exactly one right order.
     */
    private static AudioData song(long id, int durationMs, long dateAdded, long size) {
        return new AudioData(id, "song " + id, "artist", "album", "", "", "/music/" + id + ".mp3", durationMs, size, dateAdded, "audio/mpeg");
    }

    private static long[] ids(List<AudioData> songs) {
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }

    @Test
    public void eachSortTypeOrdersTheSongsByItsKeyAndDirection() {
        // In name order, as the library keeps them.
        List<AudioData> byName = Arrays.asList(song(1, 300, 20, 5), song(2, 100, 30, 15), song(3, 400, 40, 10), song(4, 200, 10, 20));
        // The row index is the sort type: each even row ascends and the next odd row is the same
        // key descending; e.g. lengths 100, 200, 300, 400 ms belong to ids 2, 4, 1, 3.
        long[][] expected = {
                {1, 2, 3, 4}, {4, 3, 2, 1},  // name
                {2, 4, 1, 3}, {3, 1, 4, 2},  // length
                {4, 1, 2, 3}, {3, 2, 1, 4},  // date added
                {1, 3, 2, 4}, {4, 2, 3, 1}}; // size
        for (int sortType = 0; sortType < 8; sortType++) {
            ArrayList<AudioData> sorted = LibraryPage.sort(byName, sortType);
            assertArrayEquals("sort type " + sortType, expected[sortType], ids(sorted));
        }
    }
}
