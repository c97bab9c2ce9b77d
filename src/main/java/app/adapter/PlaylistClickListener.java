/*
 * Callbacks that carry a PlaylistItem, for a tap on it and for its more button.
 */
package app.adapter;

import model.PlaylistItem;

public interface PlaylistClickListener {
    void onPlaylistClick(PlaylistItem playlistItem);

    void onPlaylistMoreClick(PlaylistItem playlistItem);
}
