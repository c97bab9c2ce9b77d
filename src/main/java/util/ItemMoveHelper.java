/*
 * ItemTouchHelper callback that allows only vertical drags, started by the caller, with swiping
 * off. It forwards each step of a drag, and the start of a drag, to an ItemMoveListener. It keeps
 * no list of its own; the listener holds the data and reorders it.
 */
package util;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to reorder, up and down, without swipe. A drag starts from the row's handle through
 * ItemTouchHelper.startDrag, not from a long press. Each step of a drag is reported as a move from
 * one position to the next.
 */
public class ItemMoveHelper extends ItemTouchHelper.Callback {

    public interface ItemMoveListener {
        void onMove(int fromPosition, int toPosition);

        void onItemSelected(int position);
    }

    private ItemMoveListener listener;

    public ItemMoveHelper(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The swipe flags are 0 and only UP and DOWN drags are allowed, so rows never move
        // sideways.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper that the move was made. The listener is therefore
        // expected to reorder its items and notify the adapter, so the row follows the finger.
        listener.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    /**
     * Left empty: swiping is disabled and the swipe flags are 0.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // The same callback reports the end of a drag with a null holder and the idle state. Only
        // the start of a drag reaches the listener.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            listener.onItemSelected(viewHolder.getAdapterPosition());
        }
    }
}
