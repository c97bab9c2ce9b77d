/*
 * Gives every row list_item_spacing pixels above and below it, whatever its position. Two
 * neighbouring rows therefore end up twice the spacing apart, while the first and last rows sit
 * one spacing from the list edges.
 */
package common;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

/**
 * Vertical list inset: each row gets the spacing above and below it.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing = 0;

    public SpacingDecoration(Context context) {
        // The size is read once, in pixels, when the decoration is built.
        spacing = context.getResources().getDimensionPixelSize(R.dimen.list_item_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = spacing;
        outRect.bottom = spacing;
    }
}
