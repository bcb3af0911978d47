/*
 * One-shot pre-draw listener that swapWithNeighbor registers after notifying the adapter. On the
 * next pre-draw it unregisters itself and moves the hidden state to the row that now holds the
 * dragged item. It then refreshes the neighbors, adds the swap's pointer motion to offsetY and
 * slides the swapped row from its old top to its new one.
 */
package com.jalrafen.audiobible.widget;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewTreeObserver;

class PreDrawSwapAnimator implements ViewTreeObserver.OnPreDrawListener {
    public final ViewTreeObserver observer;
    public final long itemId;
    public final View dragView;
    public final int deltaY;
    public final int startTop;
    public final DynamicListView owner;

    public PreDrawSwapAnimator(DynamicListView owner, ViewTreeObserver observer, long itemId,
                        View dragView, int deltaY, int startTop) {
        this.observer = observer;
        this.itemId = itemId;
        this.dragView = dragView;
        this.deltaY = deltaY;
        this.startTop = startTop;
        this.owner = owner;
    }

    @Override
    public final boolean onPreDraw() {
        // Removed first so it runs only once per swap.
        observer.removeOnPreDrawListener(this);

        View dragViewObj = owner.getViewForItemId(owner.dragItemId);
        View viewObj = owner.getViewForItemId(itemId);
        // If either row is no longer visible, nothing changes, including offsetY.
        if (dragViewObj != null && viewObj != null) {
            if (dragViewObj != dragView) {
                // Show the view that held the dragged item before the swap
                dragView.setVisibility(View.VISIBLE);
            }

            // Hide the view that now holds the dragged item
            dragViewObj.setVisibility(View.INVISIBLE);

            owner.updateNeighborIds(owner.dragItemId);
            // deltaY is the changeY from the swap; swapWithNeighbor had reset downY, so adding it
            // keeps the shadow under the finger.
            owner.offsetY += deltaY;
            int newY = viewObj.getTop();
            // Example: startTop 300 and a new top of 420 give a translation of -120, which
            // animates to 0 over 150 ms.
            viewObj.setTranslationY(startTop - newY);
            ObjectAnimator animator = ObjectAnimator.ofFloat(viewObj, View.TRANSLATION_Y, 0);
            animator.setDuration(150);
            animator.start();
        }

        // Returning true lets the frame draw.
        return true;
    }
}
