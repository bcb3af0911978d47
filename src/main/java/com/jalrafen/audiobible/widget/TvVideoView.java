package com.jalrafen.audiobible.widget;

import android.widget.VideoView;

public class TvVideoView extends VideoView {
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected TvVideoView() {
        super(null);
    }
}
