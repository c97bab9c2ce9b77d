/*
 * Adds the list_item_spacing dimension on both sides of every RecyclerView item.
 */
package helper;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

/**
 * Horizontal list inset: each item gets the spacing on its left and right.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing = 0;

    public ItemSpacingDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.list_item_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item gets the same inset on both sides, so two neighbours end up twice the spacing
        // apart.
        outRect.left = spacing;
        outRect.right = spacing;
    }
}
