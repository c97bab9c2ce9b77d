/*
 * Holds one playlist's song ids and item keys in memory, alongside a static list of all playlists
 * loaded from a PlaylistDao once per DAO. Each change to the ids or keys clears the cached songs
 * and saves the whole playlist at once through its dao field, so dao must be set before any
 * change. getSongs resolves the ids against DataHolderNew's library, or for negative ids the keys
 * against its artist, album or folder groups. It resolves again whenever that library map has been
 * replaced. forget lets the DAO drop a deleted playlist from the shared list.
 */
package data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A playlist of songs (id 1 is the favourite songs), or one of the favourite lists of artists (-1),
 * albums (-2) and folders (-3), which hold names and paths ("items") rather than songs. Every change
 * is saved at once.
 */
public class Playlist {
    /**
     * The two-argument getAll returns this list itself, so every caller shares it.
     */
    private static List<Playlist> playlists;
    private static PlaylistDao loadedFrom;

    public long id;
    public String name;
    public PlaylistDao dao;
    ArrayList<Long> audioIds = new ArrayList<>();
    ArrayList<String> itemKeys = new ArrayList<>();
    String coverPath = "";
    // The songs resolved against the library they were resolved from.
    private ArrayList<AudioData> songs;
    /**
     * Compared by identity with DataHolderNew.listMusicById to notice when the library has been
     * reloaded.
     */
    private Map<Long, AudioData> songsLibrary;

    /**
     * The app's playlists, read from the DAO once (null means the app's) and then kept: the same
     * list is returned each time, so a playlist added to it is seen by all.
     */
    public static List<Playlist> getAll(PlaylistDao dao, Context context) {
        if (dao == null) {
            dao = App.getInstance().database.playlistDao();
        }
        if (playlists == null || dao != loadedFrom) {
            playlists = dao.getAll();
            loadedFrom = dao;
        }
        return playlists;
    }

    /** A new list of the playlists, without the favourite artist, album and folder lists unless asked. */
    public static List<Playlist> getAll(PlaylistDao dao, Context context, boolean includeBuiltIn) {
        ArrayList<Playlist> result = new ArrayList<>();
        for (Playlist playlist : getAll(dao, context)) {
            // Ids below 0 are the favourite artist, album and folder lists; the favourite songs
            // (1) and the other playlists are kept.
            if (includeBuiltIn || playlist.id >= 0) {
                result.add(playlist);
            }
        }
        return result;
    }

    /** The first song playlist (the favourites included) that holds the song, or null. */
    public static Playlist findContaining(AudioData audio) {
        for (Playlist playlist : getAll(null, null)) {
            // id >= 1 leaves out the item lists and any id 0. A song held by several playlists
            // gives whichever comes first in the shared list.
            if (playlist.id >= 1 && playlist.audioIds.contains(audio.getId())) {
                return playlist;
            }
        }
        return null;
    }

    static void forget(PlaylistDao dao, long id) {
        // Only the shared list loaded from the same DAO is changed; a list from another DAO is
        // left as it is.
        if (playlists != null && dao == loadedFrom) {
            for (int i = 0; i < playlists.size(); i++) {
                // Stops at the first match, since ids are the table's primary key.
                if (playlists.get(i).id == id) {
                    playlists.remove(i);
                    break;
                }
            }
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void save() {
        dao.update(this);
    }

    /** The songs in playlist order; for the favourite lists, the songs of each artist, album or folder. */
    public ArrayList<AudioData> getSongs() {
        if (songs == null || songsLibrary != DataHolderNew.listMusicById) {
            loadSongs();
        }
        return songs;
    }

    /** Resolves the songs again from the loaded library; ids it no longer has are skipped. */
    public void loadSongs() {
        ArrayList<AudioData> result = new ArrayList<>();
        if (id < 0) {
            // id −1 picks the artist groups, −2 the album groups, and any other negative id the
            // folder groups.
            Map<String, ArrayList<AudioData>> groups = id == -1 ? DataHolderNew.getListMusicByArtist()
                    : id == -2 ? DataHolderNew.getListMusicByAlbum() : DataHolderNew.getListMusicByFolder();
            for (String key : itemKeys) {
                ArrayList<AudioData> group = groups.get(key);
                // Keys for artists, albums or folders that are no longer in the library add
                // nothing.
                if (group != null) {
                    result.addAll(group);
                }
            }
        } else {
            for (Long audioId : audioIds) {
                AudioData audio = DataHolderNew.listMusicById.get(audioId);
                if (audio != null) {
                    result.add(audio);
                }
            }
        }
        // Recording the map used here lets getSongs notice when DataHolderNew replaces it.
        songsLibrary = DataHolderNew.listMusicById;
        songs = result;
    }

    public long[] getSongArray() {
        long[] array = new long[audioIds.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = audioIds.get(i);
        }
        return array;
    }

    /** Replaces the songs with these, in this order. */
    public void saveSongs(ArrayList<AudioData> newSongs) {
        audioIds.clear();
        for (AudioData audio : newSongs) {
            audioIds.add(audio.getId());
        }
        // Clearing the cache makes the next getSongs resolve the new ids.
        songs = null;
        save();
    }

    public void addSong(long audioId) {
        // A duplicate id changes nothing and is not saved.
        if (!audioIds.contains(audioId)) {
            audioIds.add(audioId);
            songs = null;
            save();
        }
    }

    public void removeSong(long audioId) {
        // Boxing to Long calls remove(Object), which drops the first equal id. An id that is
        // absent leaves the list unchanged, but it is still saved.
        audioIds.remove(Long.valueOf(audioId));
        songs = null;
        save();
    }

    /** Appends these songs, skipping those already in the playlist. */
    public void addAudioIds(long[] ids) {
        // Skips ids already present, including repeats inside ids after their first occurrence.
        for (long audioId : ids) {
            if (!audioIds.contains(audioId)) {
                audioIds.add(audioId);
            }
        }
        songs = null;
        save();
    }

    public boolean hasItem(Context context, String key) {
        return itemKeys.contains(key);
    }

    public void addItem(Context context, String key) {
        if (!itemKeys.contains(key)) {
            itemKeys.add(key);
            songs = null;
            save();
        }
    }

    public void removeItem(Context context, String key) {
        itemKeys.remove(key);
        songs = null;
        save();
    }

    /** Replaces the items with these. */
    public void addItems(Context context, ArrayList<String> keys) {
        // Duplicates among the new keys are kept, unlike in addItem.
        itemKeys.clear();
        itemKeys.addAll(keys);
        songs = null;
        save();
    }

    public int countItems(Context context) {
        return itemKeys.size();
    }

    /** A cover image path or url, "" when none was set. */
    public String getCoverPath() {
        return coverPath;
    }

    /** The cover saved for this playlist in files/img/playlist_<id>.png, or null. */
    public Bitmap getCoverBitmap(Context context) {
        // For id 5 the file is img/playlist_5.png under the app's files directory. A file that
        // cannot be decoded gives BitmapFactory's null.
        File file = new File(context.getFilesDir(), "img/playlist_" + id + ".png");
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
