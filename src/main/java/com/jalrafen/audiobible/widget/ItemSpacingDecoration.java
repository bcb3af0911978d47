/*
 * Gives each item of a horizontal RecyclerView row its left and right offsets. Inner sides get
 * half the spacing, so two neighbours add up to one full gap, and the outer sides of the first and
 * last item get endSpacing.
 */
package com.jalrafen.audiobible.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a horizontal row: spacing between items, endSpacing before the first and after the
 * last item.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;
    public final int endSpacing;

    public ItemSpacingDecoration(int spacing, int endSpacing) {
        this.spacing = spacing;
        this.endSpacing = endSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // With spacing 16, endSpacing 24 and 3 items, the offsets are 24/8, 8/8 and 8/24. A single
        // item gets endSpacing on both sides. An odd spacing such as 15 gives 7 per side, so inner
        // gaps are 14.
        outRect.left = position == 0 ? endSpacing : spacing / 2;
        outRect.right = position == count - 1 ? endSpacing : spacing / 2;
    }
}
