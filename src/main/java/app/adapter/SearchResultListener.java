/*
 * Tap and more-button callbacks for each of the four kinds of result a search can list: songs,
 * playlists, folders and play-history entries.
 */
package app.adapter;

import com.ixvodex.media.media.AudioData;

import app.queue.QueueItem;
import data.Playlist;
import model.FolderInfo;

public interface SearchResultListener {
    void onAudioClick(AudioData audioData);

    void onAudioMoreClick(AudioData audioData);

    void onPlaylistClick(Playlist playlist);

    void onPlaylistMoreClick(Playlist playlist);

    void onFolderClick(FolderInfo folderInfo);

    void onFolderMoreClick(FolderInfo folderInfo);

    void onQueueItemClick(QueueItem queueItem);

    void onQueueItemMoreClick(QueueItem queueItem);
}
