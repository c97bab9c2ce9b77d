/*
 * Drives ItemMoveHelper directly as an ItemTouchHelper callback on a real three-row RecyclerView,
 * with no touch events. The listener records each callback as text, so one string comparison
 * checks both which calls came and their order. The drag start must report the picked row before
 * the move reports its from and to positions. The test also checks that a long press does not
 * start a drag and that only vertical dragging is allowed.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ItemMoveHelperTest {

    @Test
    public void dragReportsTheMoveAndThePickedRowWithoutLongPress() {
        final ArrayList<String> events = new ArrayList<>();
        ItemMoveHelper helper = new ItemMoveHelper(new ItemMoveHelper.ItemMoveListener() {
            @Override
            public void onMove(int fromPosition, int toPosition) {
                events.add("move " + fromPosition + ">" + toPosition);
            }

            @Override
            public void onItemSelected(int position) {
                events.add("selected " + position);
            }
        });
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Measuring and laying out at 100x300 px fits all three 100 px rows, so holders exist for
        // positions 0 to 2. Without a layout, findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 300);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);

        // This is the call ItemTouchHelper makes when a drag begins. The holder sits at adapter
        // position 0, so "selected 0" is expected.
        helper.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        // The target holder is at position 2, so the expected move skips row 1 and reads 0>2.
        helper.onMove(list, first, list.findViewHolderForAdapterPosition(2));

        assertEquals("[selected 0, move 0>2]", events.toString());
        assertFalse(helper.isLongPressDragEnabled());
        // UP|DOWN are the drag flags and 0 the swipe flags: rows may be dragged vertically but
        // never swiped away.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0),
                helper.getMovementFlags(list, first));
    }
}
