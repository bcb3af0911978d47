/*
 * Wraps VideoView for the TV screen; its measure override calls the parent unchanged, so sizing is
 * the same as VideoView's.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class TvVideoView extends VideoView {
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public TvVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
