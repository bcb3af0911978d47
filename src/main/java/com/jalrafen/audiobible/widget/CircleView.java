/*
 * Frame layout that clips its own drawing, children included, to a circle with an optional border.
 * Each frame is rendered into an offscreen bitmap sized in onSizeChanged, and a BitmapShader on
 * the fill paint paints that bitmap as a circle on the real canvas. A size change must therefore
 * happen before the first draw.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jalrafen.audiobible.R;

public class CircleView extends FrameLayout {
	public Bitmap buffer;
	public Canvas bufferCanvas;
	public Paint fillPaint;
	public Paint borderPaint;

	public CircleView(Context context) { super(context, null, 0); setup(null); }

	@Override
	public final void draw(Canvas canvas) {
		// Clears the last frame so transparent areas don't keep old pixels.
		buffer.eraseColor(0);
		super.draw(bufferCanvas);
		final int halfWidth = buffer.getWidth() / 2;
		final int halfHeight = buffer.getHeight() / 2;
		final int radius = Math.min(halfWidth, halfHeight);

		canvas.drawCircle(halfWidth, halfHeight, radius, fillPaint);
		// The stroke is centred on the circle, so shrinking the radius by half the width keeps the
		// border inside: a 100x80 view with a 4px border draws it on radius 38 of 40.
		canvas.drawCircle(halfWidth, halfHeight, radius - (borderPaint.getStrokeWidth() / 2), borderPaint);
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new bitmap and canvas are made at the new size, and the shader is rebuilt because it
		// still points at the old bitmap.
		buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
		fillPaint.setShader(new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}

	private void setup(AttributeSet attrs) {
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CircleView, 0, 0);
		a.getClass();
		int borderColor = a.getColor(0, 0);
		int borderSize = a.getDimensionPixelSize(1, 0);
		setBorderColor(borderColor);
		setBorderSize(borderSize);
		a.recycle();
		// Unless the background is a plain colour, it is set to transparent.
		if (!(this.getBackground() instanceof ColorDrawable)) {
			this.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
	}

	public void setBorderSize(int size) {
		borderPaint.setStrokeWidth(size);
	}
}
