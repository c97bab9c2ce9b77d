/*
 * Builds the in-memory music library in one background pass. query reads MediaStore music rows
 * into an id map and a list, and applies tag files and cover files from the app's files directory.
 * Stored ratings are then applied, the list is sorted and grouped by folder, artist and album, and
 * one art string is picked per album and per artist. Every result is built in local collections
 * and assigned to the static fields only at the end, so collections already published are never
 * changed in place. Callers read the fields or getters after DataHolderNewListener.onLoaded.
 */
package com.ixvodex.media.setting;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.ixvodex.media.media.AudioData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util.FileUtils;
import data.AppDatabase;
import data.AudioRating;
import model.AudioInfo;
import util.AlbumArtUtil;
import util.Logger;
import utils.ThreadUtils;

/**
 * The song library of the device, read from MediaStore with the user's tag edits
 * (files/txt/info/&lt;id&gt;.txt), cover images (files/img/&lt;id&gt;.png) and ratings laid over it.
 * The lists are replaced as a whole when a load finishes.
 */
public class DataHolderNew {
    /**
     * Song id to song. The same AudioData objects appear in every list and group below, so a
     * rating set on one is seen in all of them.
     */
    public static HashMap<Long, AudioData> listMusicById = new HashMap<>();
    /**
     * Every song, ordered by normalized display name; load replaces this list rather than filling
     * it.
     */
    public static ArrayList<AudioData> listMusicAllSorted = new ArrayList<>();
    /**
     * Parent directory path to its songs, with keys in case-insensitive order.
     */
    public static LinkedHashMap<String, ArrayList<AudioData>> listMusicByFolder = new LinkedHashMap<>();
    public static LinkedHashMap<String, ArrayList<AudioData>> listMusicByArtist = new LinkedHashMap<>();
    public static LinkedHashMap<String, ArrayList<AudioData>> listMusicByAlbum = new LinkedHashMap<>();
    private static Map<String, String> folderArtByAlbum = new HashMap<>();
    private static Map<String, String> folderArtByArtist = new HashMap<>();

    /**
     * Column order matters: query reads the cursor by position, index 0 being _ID through index 8
     * being MIME_TYPE.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.MIME_TYPE
    };

    public static HashMap<Long, AudioData> getListMusicById() {
        return listMusicById;
    }

    public static LinkedHashMap<String, ArrayList<AudioData>> getListMusicByFolder() {
        return listMusicByFolder;
    }

    public static LinkedHashMap<String, ArrayList<AudioData>> getListMusicByArtist() {
        return listMusicByArtist;
    }

    public static LinkedHashMap<String, ArrayList<AudioData>> getListMusicByAlbum() {
        return listMusicByAlbum;
    }

    /** Album name to the art of its first song: a file path or an art URI string. */
    public static Map<String, String> getFolderArtByAlbum() {
        return folderArtByAlbum;
    }

    /** Artist name to the art of the album of the artist's first song. */
    public static Map<String, String> getFolderArtByArtist() {
        return folderArtByArtist;
    }

    /** Reads the library on a background thread and calls listener.onLoaded() there when done. */
    public static void load(final Context context, final AppDatabase database, final DataHolderNewListener listener) {
        // The background task keeps only the application context, so an Activity passed in is not
        // held while the query runs.
        final Context appContext = context.getApplicationContext();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Filled here and published at the end. An exception part way through leaves
                // whatever was read so far, and the load still publishes it and calls the
                // listener.
                HashMap<Long, AudioData> byId = new HashMap<>();
                ArrayList<AudioData> sorted = new ArrayList<>();
                try {
                    query(appContext, byId, sorted);
                    // Ratings whose audio id matched no row of the query are skipped.
                    for (AudioRating rating : AudioRating.load(database.ratingDao())) {
                        AudioData audio = byId.get(rating.getAudioId());
                        if (audio != null) {
                            audio.setRating(rating.getRating());
                        }
                    }
                } catch (Exception e) {
                    Logger.error("load music library", e);
                }
                // Sorted by display name after FileUtils.normalizeText. Each group below is filled
                // by walking this list, so every group inherits this order rather than
                // MediaStore's TITLE order.
                Collections.sort(sorted, (a, b) -> FileUtils.normalizeText(a.getDisplayName(), true, true)
                        .compareTo(FileUtils.normalizeText(b.getDisplayName(), true, true)));
                HashMap<String, ArrayList<AudioData>> folders = new HashMap<>();
                HashMap<String, ArrayList<AudioData>> artists = new HashMap<>();
                HashMap<String, ArrayList<AudioData>> albums = new HashMap<>();
                for (AudioData audio : sorted) {
                    // The folder key is the parent directory of the file path, e.g.
                    // /sdcard/Music/a.mp3 goes to /sdcard/Music.
                    add(folders, new File(audio.getData()).getParent(), audio);
                    add(artists, audio.getArtist(), audio);
                    add(albums, audio.getAlbum(), audio);
                }
                LinkedHashMap<String, ArrayList<AudioData>> byFolder = byKey(folders);
                LinkedHashMap<String, ArrayList<AudioData>> byArtist = byKey(artists);
                LinkedHashMap<String, ArrayList<AudioData>> byAlbum = byKey(albums);
                HashMap<String, String> albumArt = new HashMap<>();
                HashMap<String, String> artistArt = new HashMap<>();
                // Every album group holds at least one song, so get(0) always finds its first song
                // in name order. A custom cover path wins; with none, the album-art uri for that
                // song's id is used.
                for (Map.Entry<String, ArrayList<AudioData>> entry : byAlbum.entrySet()) {
                    AudioData first = entry.getValue().get(0);
                    albumArt.put(entry.getKey(), first.getAlbumArt().isEmpty()
                            ? AlbumArtUtil.getAlbumArtUri(first.getId()).toString() : first.getAlbumArt());
                }
                for (Map.Entry<String, ArrayList<AudioData>> entry : byArtist.entrySet()) {
                    // An artist takes the art of its first song's album. That album is always a
                    // key of albumArt, because the same song was added to both groups.
                    artistArt.put(entry.getKey(), albumArt.get(entry.getValue().get(0).getAlbum()));
                }
                // Each static field gets its fully built replacement; code still holding an old
                // collection keeps the old snapshot.
                listMusicById = byId;
                listMusicAllSorted = sorted;
                listMusicByFolder = byFolder;
                listMusicByArtist = byArtist;
                listMusicByAlbum = byAlbum;
                folderArtByAlbum = albumArt;
                folderArtByArtist = artistArt;
                listener.onLoaded();
            }
        });
    }

    private static void query(Context context, HashMap<Long, AudioData> byId, ArrayList<AudioData> sorted)
            throws IOException {
        // Only rows whose IS_MUSIC is not 0 are read. The TITLE ordering only decides the order in
        // which rows are read, since load sorts again.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, MediaStore.Audio.Media.TITLE + " ASC");
        // A null cursor leaves both collections empty.
        if (cursor == null) {
            return;
        }
        Gson gson = new Gson();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String artist = cursor.getString(2);
                String album = cursor.getString(3);
                // A JSON file named by the song id replaces the title, artist and album from
                // MediaStore, taken as they are, including fields left null. An IOException while
                // reading ends the whole query and is caught in load.
                File info = new File(context.getFilesDir(), "txt/info/" + id + ".txt");
                if (info.exists()) {
                    try (Reader reader = new InputStreamReader(new FileInputStream(info), StandardCharsets.UTF_8)) {
                        AudioInfo audioInfo = gson.fromJson(reader, AudioInfo.class);
                        name = audioInfo.name;
                        artist = audioInfo.artist;
                        album = audioInfo.album;
                    }
                }
                // A cover image in files/img named by the id becomes the album art when present.
                // Otherwise an empty string marks "no cover", which load checks with isEmpty.
                File art = new File(context.getFilesDir(), "img/" + id + ".png");
                // The remaining arguments come from PROJECTION positions 4 to 8: file path,
                // duration, size, date added and mime type. The content uri is built from the id.
                AudioData audio = new AudioData(id, name, artist, album, art.exists() ? art.getPath() : "",
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString(),
                        cursor.getString(4), cursor.getInt(5), cursor.getLong(6), cursor.getLong(7),
                        cursor.getString(8));
                byId.put(id, audio);
                sorted.add(audio);
            }
        } finally {
            // Closed in finally, so an exception from a tag file still releases the cursor.
            cursor.close();
        }
    }

    /** The groups with their keys in case-insensitive order; each keeps its songs in title order. */
    private static LinkedHashMap<String, ArrayList<AudioData>> byKey(HashMap<String, ArrayList<AudioData>> groups) {
        // Example: keys beta, Alpha, alpha2 come out as Alpha, alpha2, beta. Keys that differ only
        // in case stay separate groups, and the lists are put in as they are.
        ArrayList<String> keys = new ArrayList<>(groups.keySet());
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
        LinkedHashMap<String, ArrayList<AudioData>> map = new LinkedHashMap<>();
        for (String key : keys) {
            map.put(key, groups.get(key));
        }
        return map;
    }

    private static void add(HashMap<String, ArrayList<AudioData>> map, String key, AudioData audio) {
        // Creates the group's list on the first song with that key. Later songs append, keeping
        // the order in which load walks the sorted list.
        ArrayList<AudioData> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(audio);
    }
}
