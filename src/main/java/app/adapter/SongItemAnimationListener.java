/*
 * SongAdapter fires this callback after it flips a song's selected flag. The checkbox offset plus
 * the row offset gives the checkbox's place in the list.
 */
package app.adapter;

import model.PlayingItem;

public interface SongItemAnimationListener {
    /**
     * A song row was ticked or unticked.
     *
     * @param cbX        x of the checkbox within the row
     * @param cbY        y of the checkbox within the row
     * @param translateX x of the row within the list
     * @param translateY y of the row within the list
     */
    void onItemChecked(PlayingItem playingItem, float cbX, float cbY, float translateX, float translateY);
}
