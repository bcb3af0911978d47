package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Animation step of a bottom sheet moving to a new top. Selector 1 (ResizableBottomSheet.expandFully,
 * developer "bibleui"): the animated value is the sheet's new top.
 */
public final class SheetAnimationUpdater implements ValueAnimator.AnimatorUpdateListener
{
    public final View sheetView;
    public final byte selector;

    public SheetAnimationUpdater(View sheetView, byte selector)
    {
        this.sheetView = sheetView;
        this.selector = selector;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        switch (selector)
        {
            case 1:
                sheetView.offsetTopAndBottom((Integer) animation.getAnimatedValue() - sheetView.getTop());
                break;
        }
    }
}
