/*
 * Video row callbacks: a tap reports the position, and the more button reports the VideoItem
 * itself.
 */
package app.adapter;

import model.VideoItem;

public interface VideoClickListener {
    void onItemClick(int position);

    void onMoreClick(VideoItem videoItem);
}
