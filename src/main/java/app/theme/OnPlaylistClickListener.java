/*
 * A callback that receives only the id of the chosen playlist.
 */
package app.theme;

public interface OnPlaylistClickListener {
    void onPlaylistClick(long playlistId);
}
