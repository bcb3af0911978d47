/*
 * Draws a circular progress ring: a faint grey track circle with a blue arc over it, starting at
 * the top and sweeping clockwise through the stored fraction of a full turn. setPercentage clamps
 * the value and triggers a redraw.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing how far a playlist has been played: a faint full circle with an arc over it for the
 * part done. The percentage runs from 0 to 1.
 */
public class PercentageView extends View {
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private float percentage;

	public PercentageView(Context context) { this(context, null); }

	public PercentageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The stroke is 3 dp converted to pixels by display density, for example 6 px at density
		// 2.
		final float stroke = 3 * getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(0x33808080);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setColor(0xFF2196F3);
	}

	public float getPercentage() { return percentage; }

	public void setPercentage(float percentage) {
		// Clamping to 0..1 keeps inputs such as 1.3 or -0.2 from overdrawing the circle or
		// sweeping backwards. invalidate() schedules onDraw.
		this.percentage = Math.max(0f, Math.min(1f, percentage));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Strokes are centred on the path, so the oval is inset by half the stroke width; without
		// this the outer half of the ring would be clipped.
		final float inset = trackPaint.getStrokeWidth() / 2;
		// The smaller side is used so the ring stays round, anchored at the top-left corner. In a
		// 100x60 view with a 6 px stroke, the oval spans 3 to 57.
		final float size = Math.min(getWidth(), getHeight());
		bounds.set(inset, inset, size - inset, size - inset);
		canvas.drawOval(bounds, trackPaint);
		// An angle of -90 degrees starts at twelve o'clock, so a percentage of 0.25 sweeps 90
		// degrees to three o'clock.
		canvas.drawArc(bounds, -90f, 360f * percentage, false, arcPaint);
	}
}
