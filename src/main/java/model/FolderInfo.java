/*
 * Groups a list of AudioData under a single key string, together with an int type and a selection
 * flag for the list screens.
 */
package model;

import com.ixvodex.media.media.AudioData;

import java.util.ArrayList;

/**
 * One group of songs. The key is a folder path (type 1), an artist name (type 2) or an album name
 * (type 3).
 */
public class FolderInfo {
    private String key;
    private ArrayList<AudioData> songs = new ArrayList<>();
    private int type;
    private boolean selected;

    public FolderInfo() {
    }

    /**
     * Keeps the caller's list itself rather than a copy; type stays 0 until setType is called.
     */
    public FolderInfo(String key, ArrayList<AudioData> songs) {
        this.key = key;
        this.songs = songs;
    }

    /**
     * Name and path both return the key; which one makes sense depends on the type.
     */
    public String getName() {
        return key;
    }

    public String getPath() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ArrayList<AudioData> getSongs() {
        return songs;
    }

    public void setSongs(ArrayList<AudioData> songs) {
        this.songs = songs;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
