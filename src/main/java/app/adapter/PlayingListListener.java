/*
 * Row callbacks by position, for a tap and for a selection tap, plus one that hands over a
 * ViewHolder so a drag can start.
 */
package app.adapter;

import androidx.recyclerview.widget.RecyclerView;

public interface PlayingListListener {
    void onItemClick(int position);

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void onSelectClick(int position);
}
