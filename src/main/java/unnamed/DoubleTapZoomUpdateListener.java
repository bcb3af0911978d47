package unnamed;

import android.animation.ValueAnimator;

import com.jalrafen.audiobible.widget.ZoomableImageView;

/**
 * Update listener of ZoomableImageView's double-tap zoom (selector 3): scales the image matrix
 * about the tapped point from the scale held in values[0] to the animated scale.
 */
public final class DoubleTapZoomUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    public final ZoomableImageView view;
    public final float[] values;
    public final byte selector;

    public DoubleTapZoomUpdateListener(ZoomableImageView view, float[] values, byte selector)
    {
        this.view = view;
        this.values = values;
        this.selector = selector;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        float newScale = (Float) animation.getAnimatedValue();
        float factor = newScale / values[0];
        values[0] = newScale;
        view.imageMatrix.postScale(factor, factor, view.focusX, view.focusY);
        view.scale = newScale;
        view.invalidate();
    }
}
