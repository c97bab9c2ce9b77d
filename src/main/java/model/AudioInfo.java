/*
 * Plain holder of a song's edited title, artist and album in public, mutable fields.
 */
package model;

/**
 * The tags a user edited for one song, stored as JSON in files/txt/info/<id>.txt and laid over the
 * MediaStore tags when the library loads.
 */
public class AudioInfo {
    public String name;
    public String artist;
    public String album;

    public AudioInfo(String name, String artist, String album) {
        this.name = name;
        this.artist = artist;
        this.album = album;
    }
}
