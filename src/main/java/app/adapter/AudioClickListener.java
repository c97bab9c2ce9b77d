/*
 * Row callbacks that pass only the adapter position, for a tap and for the more button.
 */
package app.adapter;

public interface AudioClickListener {
    void onItemClick(int position);

    void onMoreClick(int position);
}
