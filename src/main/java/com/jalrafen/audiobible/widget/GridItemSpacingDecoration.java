package com.jalrafen.audiobible.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a horizontally scrolling grid (the two-row live category): halfSpacing left and right
 * of each item and half of it above and below, endSpacing before the first and after the last
 * column.
 */
public class GridItemSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int halfSpacing;
    public final int endSpacing;

    public GridItemSpacingDecoration(int halfSpacing, int endSpacing) {
        this.halfSpacing = halfSpacing;
        this.endSpacing = endSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int rows = 1;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            rows = ((GridLayoutManager) manager).getSpanCount();
        }
        int count = state.getItemCount();
        int column = position / rows;
        int lastColumn = (count - 1) / rows;
        outRect.top = halfSpacing / 2;
        outRect.bottom = halfSpacing / 2;
        outRect.left = column == 0 ? endSpacing : halfSpacing;
        outRect.right = column == lastColumn ? endSpacing : halfSpacing;
    }
}
