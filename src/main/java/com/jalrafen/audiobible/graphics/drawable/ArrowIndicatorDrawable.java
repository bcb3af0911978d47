/*
 * Draws a filled triangle across the drawable's bounds in one colour; it points right, or left
 * when mirrored, and its alpha can be changed through setAlpha.
 */
package com.jalrafen.audiobible.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ArrowIndicatorDrawable extends Drawable {
    public final Paint paint;
    public final boolean mirrored;

    public ArrowIndicatorDrawable(int color, boolean mirrored) {
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        this.mirrored = mirrored;
    }

    @Override
    public final void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();

        Path path = new Path();
        int l = bounds.left;
        int t = bounds.top;
        // With bounds left 0, top 0, width 10 and height 20, the unmirrored points are (0,0),
        // (10,10), (0,20); mirrored they become (10,0), (0,10), (10,20), so the base sits on the
        // right edge and the tip on the left.
        int offset = mirrored ? bounds.width() : 0;
        int direction = mirrored ? -1 : 1;
        path.moveTo(l + offset, t);
        path.lineTo(l + offset + direction * bounds.width(), (float)(t + bounds.height() / 2.0));
        path.lineTo(l + offset, t + bounds.height());
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(@Nullable ColorFilter colorFilter) {}

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
