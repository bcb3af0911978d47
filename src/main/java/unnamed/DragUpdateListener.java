package unnamed;

import android.animation.ValueAnimator;

import com.jalrafen.audiobible.widget.DynamicListView;

/**
 * Update listener of DynamicListView's drop animation (selector 1, developer "ucui"): each frame
 * of the moving shadow redraws the list.
 */
public final class DragUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    public final DynamicListView owner;
    public final byte selector;

    public DragUpdateListener(DynamicListView owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        owner.invalidate();
    }
}
