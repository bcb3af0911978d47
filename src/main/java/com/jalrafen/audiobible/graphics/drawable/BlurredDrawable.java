package com.jalrafen.audiobible.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Soft background of the old dynamic menu screen (developer "home2"), drawn from the menu's colours:
 * the colours blend smoothly from top to bottom, so no hard edge shows between them. One colour
 * fills the bounds; none draws nothing.
 */
public class BlurredDrawable extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private final int[] colors;

	public BlurredDrawable(Context context, int[] colors) {
		this.colors = colors != null ? colors : new int[0];
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		if (colors.length > 1) {
			paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, colors, null, Shader.TileMode.CLAMP));
		} else if (colors.length == 1) {
			paint.setShader(null);
			paint.setColor(colors[0]);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (colors.length > 0) {
			canvas.drawRect(getBounds(), paint);
		}
	}

	@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
	@Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
