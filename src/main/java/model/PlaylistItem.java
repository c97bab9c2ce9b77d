/*
 * Holds a folder path and a mutable list of its videos, which the caller fills through getVideos.
 */
package model;

import java.io.File;
import java.util.ArrayList;

/**
 * A folder of videos.
 */
public class PlaylistItem {
    private String path;
    private ArrayList<VideoItem> videos = new ArrayList<>();

    public PlaylistItem(String folderPath) {
        this.path = folderPath;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        // Returns the last path segment, e.g. "/sdcard/Movies/Trips" gives "Trips".
        return new File(path).getName();
    }

    public ArrayList<VideoItem> getVideos() {
        return videos;
    }
}
