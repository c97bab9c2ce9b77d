/*
 * Checks that DataHolderNew.load builds its song lists and groupings from the device media store
 * and lays a saved tag edit over the matching song. The test serves the sample media, looks up one
 * song's media store id and writes an info file for that id. It then loads the library and waits
 * on a latch that the load's callback counts down. The counts helper turns each grouping into a
 * short "{key=size}" string, so one assertion covers every group.
 */
package com.ixvodex.media.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.ixvodex.media.media.AudioData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util.FileUtils;
import data.AppDatabase;
import device.DeviceMedia;
import model.AudioInfo;

@RunWith(RobolectricTestRunner.class)
public class DataHolderNewTest {

    @Test
    public void loadGroupsTheDeviceSongsWithTheUsersTagEditLaidOver() throws Exception {
        DeviceMedia.installSamples();
        Application app = RuntimeEnvironment.getApplication();
        long stoneSong;
        // Only the _ID column is fetched, filtered by exact title. That id names the info file
        // below and is the key into listMusicById.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + " = ?",
                new String[]{"Stone Song"}, null)) {
            c.moveToFirst();
            stoneSong = c.getLong(0);
        }
        // What InformationActivity writes when the user renames the song and moves it to another album
        FileUtils.writeText(new File(app.getFilesDir(), "txt/info/" + stoneSong + ".txt"),
                new Gson().toJson(new AudioInfo("Another Stone", "The Pebbles", "Singles")));

        // load reports completion through its callback, so the latch lets the test block until it
        // runs. await returns false after 10 seconds, which fails the assertion instead of hanging
        // the test.
        CountDownLatch loaded = new CountDownLatch(1);
        DataHolderNew.load(app, new AppDatabase(app), loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));

        // The notification sound is not music; "Écho" sorts as "echo"
        ArrayList<String> names = new ArrayList<>();
        for (AudioData audio : DataHolderNew.listMusicAllSorted) {
            names.add(audio.getDisplayName());
        }
        assertEquals("[Another Stone, Blue Hour, Écho de nuit, Open Road]", names.toString());
        // Four songs: the notification sound in the samples is left out of every list and
        // grouping.
        assertEquals(4, DataHolderNew.getListMusicById().size());
        assertEquals("Singles", DataHolderNew.listMusicById.get(stoneSong).getAlbum());
        // Folder keys are reduced to their last path segment, so three songs under Music and one
        // under Download give this string.
        assertEquals("{Download=1, Music=3}", counts(DataHolderNew.getListMusicByFolder(), true));
        assertEquals("{Mia Keys=2, The Pebbles=2}", counts(DataHolderNew.getListMusicByArtist(), false));
        assertEquals("{Gravel=1, Night Notes=2, Singles=1}", counts(DataHolderNew.getListMusicByAlbum(), false));
    }

    /**
     * Entries are appended in the map's own iteration order, so the expected strings also pin the
     * order of the groups.
     */
    private static String counts(Map<String, ArrayList<AudioData>> groups, boolean folderName) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, ArrayList<AudioData>> group : groups.entrySet()) {
            s.append(s.length() == 0 ? "{" : ", ").append(folderName ? new File(group.getKey()).getName() : group.getKey())
                    .append('=').append(group.getValue().size());
        }
        return s.append('}').toString();
    }
}
