/*
 * Animator listener for the drop animation that settleDrop starts. It disables the list while the
 * shadow settles, then shows the dragged row again, clears the drag ids and shadow, re-enables the
 * list and redraws it.
 */
package com.jalrafen.audiobible.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class DragAnimationListener extends AnimatorListenerAdapter {
    public final DynamicListView owner;

    public DragAnimationListener(DynamicListView listView) {
        owner = listView;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        owner.setEnabled(false);
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // The row is looked up before dragItemId is reset, because the lookup is by that id.
        View dragView = owner.getViewForItemId(owner.dragItemId);
        if (dragView != null)
            dragView.setVisibility(View.VISIBLE);

        owner.aboveItemId = -1;
        owner.dragItemId = -1;
        owner.belowItemId = -1;
        owner.dragShadow = null;
        owner.setEnabled(true);
        owner.invalidate();
    }
}
