package app.adapter;

import model.PlayingItem;

public interface ItemAnimationListener2 {
    /**
     * A song row was ticked or unticked.
     *
     * @param xPos   x of the checkbox within the row
     * @param yPos   y of the checkbox within the row
     * @param width  x of the row within the list
     * @param height y of the row within the list
     */
    void onItemChecked(PlayingItem playingItem, float xPos, float yPos, float width, float height);
}
