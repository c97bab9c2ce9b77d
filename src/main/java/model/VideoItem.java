/*
 * Value object for one video that implements Serializable. Its identity, for equals and hashCode,
 * is the MediaStore id alone.
 */
package model;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.Serializable;

/**
 * One video from MediaStore. It travels in intents, so its content uri is not serialized and
 * getUri rebuilds it from the id.
 */
public class VideoItem implements Serializable {
    private long id;
    private String path;
    private String album;
    private String artist;
    private String displayName;
    private long duration;
    private long size;
    /**
     * Marked transient because Uri is not Serializable, so after deserialization this field is
     * null.
     */
    private transient Uri uri;

    public VideoItem(long id, String path, String album, String artist, String displayName, long durationMs, long sizeBytes) {
        this.id = id;
        this.path = path;
        this.album = album;
        this.artist = artist;
        this.displayName = displayName;
        this.duration = durationMs;
        this.size = sizeBytes;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return displayName;
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    /** The media store's content URI; rebuilt from the id when the item came through a serialized extra. */
    public Uri getUri() {
        // A uri set through setUri wins; otherwise the id is appended to the external video
        // collection's uri.
        return uri != null ? uri : ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        // Two items with the same id are equal even when their path or title differ.
        return o instanceof VideoItem && ((VideoItem) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the two halves of the long the same way Long.hashCode does, so equal ids give
        // equal hashes.
        return (int) (id ^ (id >>> 32));
    }
}
