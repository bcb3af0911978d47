/*
 * Each animator tick moves the image by linear interpolation from the translation it had when the
 * snap started to the view's current offsetX/offsetY. The listener writes into the view's shared
 * imageMatrix, matrixValues, transX and transY, then redraws.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Matrix;

import com.jalrafen.audiobible.widget.ZoomableImageView;

/**
 * Update listener of ZoomableImageView.snapToBounds: moves the image from the starting translation
 * to offsetX/offsetY as the animated fraction goes from 0 to 1.
 */
public final class SnapBackUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    public final ZoomableImageView view;
    public final float startTransX;
    public final float startTransY;

    public SnapBackUpdateListener(ZoomableImageView view, float startTransX, float startTransY)
    {
        this.view = view;
        this.startTransX = startTransX;
        this.startTransY = startTransY;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // The animator must supply Float values; a fraction of 0.5 with startTransX 40 and offsetX
        // 0 gives x = 20.
        float fraction = (Float) animation.getAnimatedValue();
        float x = startTransX + (view.offsetX - startTransX) * fraction;
        float y = startTransY + (view.offsetY - startTransY) * fraction;
        view.imageMatrix.getValues(view.matrixValues);
        // postTranslate is relative, so the matrix moves by the gap between the wanted translation
        // and its current one, leaving any scale unchanged.
        view.imageMatrix.postTranslate(x - view.matrixValues[Matrix.MTRANS_X], y - view.matrixValues[Matrix.MTRANS_Y]);
        view.transX = x;
        view.transY = y;
        view.invalidate();
    }
}
