/*
 * Playlist row callbacks; the more callback also passes the view that PlaylistPage anchors its
 * popup on.
 */
package app.adapter;

import android.view.View;

import data.Playlist;

public interface ItemActionListener {
    void onItemClick(Playlist playlist);

    void onMoreClick(View anchor, Playlist playlist);
}
