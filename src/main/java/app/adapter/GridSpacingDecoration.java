package app.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing = 0;
    public GridSpacingDecoration(Context context){
        spacing = context.getResources().getDimensionPixelSize(R.dimen._1sdp);
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Four columns, with column taken as getChildAdapterPosition(view) mod 4. Outer edges get no inset and inner
        // edges get spacing. Two neighbours therefore meet with a 2 × spacing gap, which matches
        // the top inset.
        int column = parent.getChildAdapterPosition(view) % 4;
        int row = parent.getChildAdapterPosition(view) / 4;
        if (column == 0){
            outRect.left = 0;
            outRect.right = spacing;
        }else if (column == 1 || column == 2){
            outRect.left = outRect.right = spacing;
        }else {
            outRect.left = spacing;
            outRect.right = 0;
        }
        outRect.top = spacing * 2;
        // Bottom inset goes to the last row, (itemCount - 1) / 4. With 5 to 8 items that is row 1.
        if (row == (parent.getAdapter().getItemCount() - 1) / 4){
            outRect.bottom = spacing * 2;
        }else {
            outRect.bottom = 0;
        }
    }
}
