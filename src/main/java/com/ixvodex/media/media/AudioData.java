/*
 * Holds one song's MediaStore fields, all set by the constructor. Only the title, artist, album
 * and rating can change afterwards. equals and hashCode look at the id alone, so a copy with
 * edited tags still matches the original in sets and maps.
 */
package com.ixvodex.media.media;

/**
 * One song of the device's library, as read from MediaStore by DataHolderNew. Two entries are the
 * same song when their MediaStore ids match.
 */
public class AudioData {
    /**
     * The MediaStore id. The playback service keeps queues of these ids and looks each one up in
     * DataHolderNew.listMusicById.
     */
    private long id;
    private String displayName;
    private String artist;
    private String album;
    // An art file path or uri string, or "" when the song has none of its own.
    private String albumArt;
    // The content uri as a string.
    private String uri;
    // The file path.
    private String data;
    // Milliseconds.
    private int duration;
    // Bytes.
    private long size;
    // Seconds since the epoch.
    private long dateAdd;
    // The MIME type.
    private String codec;
    private float rating;

    public AudioData(long id, String displayName, String artist, String album, String albumArt, String uri,
                     String data, int duration, long size, long dateAdd, String codec) {
        this.id = id;
        this.displayName = displayName;
        this.artist = artist;
        this.album = album;
        // A null art value is stored as "", so getAlbumArt never returns null. The other strings
        // are kept as given and may be null.
        this.albumArt = albumArt == null ? "" : albumArt;
        this.uri = uri;
        this.data = data;
        this.duration = duration;
        this.size = size;
        this.dateAdd = dateAdd;
        this.codec = codec;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getUri() {
        return uri;
    }

    public String getData() {
        return data;
    }

    public int getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public long getDateAdd() {
        return dateAdd;
    }

    public String getCodec() {
        return codec;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so two entries with different titles or paths are still equal
        // when their ids match.
        return o instanceof AudioData && ((AudioData) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits onto the low ones, as Long.hashCode does. Equal ids always give
        // equal hashes, but distinct ids can collide: 1 and 4294967296 both give 1.
        return (int) (id ^ (id >>> 32));
    }
}
