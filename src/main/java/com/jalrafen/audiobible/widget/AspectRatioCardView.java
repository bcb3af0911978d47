/*
 * Card view whose height follows its measured width when a positive width-to-height ratio is set,
 * remeasuring every child to exactly that size.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class AspectRatioCardView extends CardView {
    /**
     * Width divided by height; zero or negative, including the default -1, leaves normal measuring
     * untouched.
     */
    public float ratio = -1.0f;

    public AspectRatioCardView(Context context) { super(context); }
    public AspectRatioCardView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAspectRatio(float ratio) {
        this.ratio = ratio;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (ratio > 0.0f) {
            final int width = getMeasuredWidth();
            // Truncating division, so width 300 with ratio 1.5 gives height 200.
            final int height = (int)(width / ratio);
            final int count = getChildCount();

            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
            }

            setMeasuredDimension(width, height);
        }
    }
}
