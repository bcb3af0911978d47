/*
 * Draws a rounded rectangle whose paint carries a shadow layer. The rectangle is shrunk by
 * shadowSize on every side so the shadow fits inside the drawable's bounds. onBoundsChange
 * recomputes that inner rectangle, draw paints it, and getPadding reports maxShadowSize so that
 * content sits clear of the shadow.
 */
package com.jalrafen.audiobible.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of AutoPositioningPopup's content (developer "home2"): a rounded rectangle of one
 * colour over a soft shadow. The shadow takes shadowSize on every side inside the bounds, and up to
 * maxShadowSize is reported as padding.
 */
public class RoundRectDrawableWithShadow extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF cardBounds = new RectF();
	private final float cornerRadius;
	private final float shadowSize;
	private final float maxShadowSize;

	public RoundRectDrawableWithShadow(Resources resources, int backgroundColor, float cornerRadius, float shadowSize, float maxShadowSize) {
		this.cornerRadius = cornerRadius;
		this.shadowSize = shadowSize;
		// maxShadowSize is never below shadowSize, so the reported padding always covers the
		// shadow area.
		this.maxShadowSize = Math.max(shadowSize, maxShadowSize);
		paint.setColor(backgroundColor);
		// The blur radius is half of shadowSize and the shadow drops by a quarter of it, in 25%
		// black; shadowSize 8 gives blur 4 and an offset of 2.
		paint.setShadowLayer(shadowSize / 2, 0, shadowSize / 4, Color.argb(0x40, 0, 0, 0));
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Bounds of 0,0,200,100 with shadowSize 8 give a card of 8,8,192,92. Until bounds are set,
		// cardBounds stays empty and draw paints nothing.
		cardBounds.set(bounds.left + shadowSize, bounds.top + shadowSize, bounds.right - shadowSize, bounds.bottom - shadowSize);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(cardBounds, cornerRadius, cornerRadius, paint);
	}

	@Override
	public boolean getPadding(Rect padding) {
		// Rounding up keeps a fractional size from cutting into the shadow; 6.5 becomes 7 on every
		// side.
		final int inset = (int) Math.ceil(maxShadowSize);
		padding.set(inset, inset, inset, inset);
		return true;
	}

	/**
	 * Alpha and colour filter both go to the single paint; invalidateSelf asks the drawable's
	 * callback to redraw.
	 */
	@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
	@Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
	/**
	 * The shadow and the rounded corners leave partly transparent pixels.
	 */
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
