/*
 * Shows content in a PopupWindow next to a rectangle of text, with a small triangular pointer
 * aimed at that text. The constructor builds a RelativeLayout holding only the pointer, and
 * setContent wraps the caller's view in a padded, rounded frame and adds it under the pointer.
 * showAnchoredTo measures that frame against the parent view, chooses above or below and clamps it
 * horizontally, moves and flips the pointer to match, then shows the window. setContent must be
 * given a view before showAnchoredTo, which reads the frame directly.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.jalrafen.audiobible.util.PixelUtils;

import org.dortefen.lcmbible.R;

public class AutoPositioningPopup {
	public static final int PADDING          = PixelUtils.toPixels(4);
	public static final int CORNER_RADIUS    = PixelUtils.toPixels(4);
	public static final int POINTER_WIDTH    = PixelUtils.toPixels(12);
	public static final int POINTER_HEIGHT   = PixelUtils.toPixels(6);

	public final Context context;
	public final PopupWindow popupWindow;
	public final RelativeLayout rootLayout;
	public final View pointer;

	public FrameLayout content;

	public AutoPositioningPopup(Context context) {
		this.context = context;

		popupWindow = new PopupWindow(context);
		// With a null background the window paints nothing itself, so only the content frame and
		// the pointer drawable are visible.
		popupWindow.setBackgroundDrawable(null);

		rootLayout = new RelativeLayout(context);

		int backgroundColor = context.getResources().getColor(R.color.note_popup_background_color);
		PointerDrawable background = new PointerDrawable();
		background.paint.setColor(backgroundColor);
		background.invalidateSelf();

		pointer = new View(context);
		pointer.setBackgroundDrawable(background);

		rootLayout.addView(pointer, new RelativeLayout.LayoutParams(POINTER_WIDTH, POINTER_HEIGHT));
		popupWindow.setContentView(rootLayout);
	}

	public static class PointerDrawable extends Drawable {
		public final Paint paint;
		/**
		 * 0 draws a downward triangle for a popup above the text, 1 an upward one for a popup
		 * below.
		 */
		public int direction;

		public PointerDrawable() {
			paint = new Paint();
			paint.setColor(Color.WHITE);
		}

		@Override
		public final void draw(Canvas canvas) {
			Path path = new Path();

			final int w = getBounds().width();
			final int h = getBounds().height();
			final float halfW = (float)(w / 2.0);

			if (direction == 1) {
				path.moveTo(0, h);
				path.lineTo(halfW, 0);
				path.lineTo(w, h);
			} else {
				// The path starts from its implicit origin at the top-left, so this traces
				// top-left, bottom-centre, top-right.
				path.lineTo(halfW, h);
				path.lineTo(w, 0);
			}

			path.close();

			canvas.drawPath(path, paint);
		}

		@Override public final void setAlpha(int alpha) { }
		@Override public final void setColorFilter(ColorFilter colorFilter) { }
		@Override public final int getOpacity() { return 0; }
	}

	/**
	 * Sets the view hierarchy to display inside the popup.
	 * @param content the view to be displayed in the popup.
	 */
	public final void setContent(View content) {
		if (this.content != null) {
			// Removes the previous wrapper frame so the root layout holds at most one content
			// frame.
			rootLayout.removeView(this.content);
			this.content = null;
		}

		if (content != null) {
			this.content = new FrameLayout(context);

			Resources resources = context.getResources();
			int backgroundColor = resources.getColor(R.color.note_popup_background_color);
			this.content.setBackgroundDrawable(new RoundRectDrawableWithShadow(resources, backgroundColor, CORNER_RADIUS, PADDING, PADDING));

			this.content.setPadding(PADDING, PADDING, PADDING, PADDING);
			this.content.addView(content);
			rootLayout.addView(this.content);
			// Raises the pointer again after adding the frame so it draws over the frame instead
			// of being hidden by it.
			rootLayout.bringChildToFront(pointer);
		}
	}

	/**
	 * Shows the popup near the specified text bounds, optimized for a container of the specified size.
	 * @param textBounds the bounds of the text to anchor the popup to.
	 * @param parentView a view used to get the size of the popup container, for positioning decisions.
	 */
	public final void showAnchoredTo(Rect textBounds, View parentView) {
		int spacing = PixelUtils.toPixels(8);

		// Space left inside the parent after keeping spacing on both sides.
		int maxWidth = parentView.getMeasuredWidth() - (spacing * 2);
		int maxHeight = parentView.getMeasuredHeight() - (spacing * 2);
		
		content.measure(
			View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));

		int popupWidth = content.getMeasuredWidth();
		int popupHeight = content.getMeasuredHeight();

		popupWindow.setWidth(popupWidth);
		popupWindow.setHeight(popupHeight + POINTER_HEIGHT - PADDING);

		int popupX = textBounds.centerX() - (popupWidth / 2);
		// popupX and popupY are in parentView's space, since its window location is added when
		// showing, so textBounds must be relative to parentView too.
		int popupY = textBounds.top - popupHeight;
		boolean showAbove = true;

		if (popupY < spacing) {
			// There's not room above, so show popup below.
			popupY = textBounds.bottom;
			showAbove = false;
		}

		// For example, a text centre at x=50 with a 200-wide frame gives popupX=-50, which is
		// clamped to spacing; the pointer offset below still lands on x=50.
		if (popupX < spacing) {
			// Too close to the left edge. Pull the popup to the right.
			popupX = spacing;
		} else if (popupX + popupWidth > spacing + maxWidth) {
			// Too close to the right edge. Pull the popup to the left.
			popupX = spacing + maxWidth - popupWidth;
		}


		// Text centre minus the popup's left edge, less half the pointer width, centres the
		// triangle on the text within the window.
		int pointerX = (textBounds.centerX() - popupX) - (POINTER_WIDTH / 2);
		RelativeLayout.LayoutParams pointerLayoutParams = (RelativeLayout.LayoutParams)pointer.getLayoutParams();
		pointerLayoutParams.setMargins(pointerX, PADDING, 0, PADDING);

		if (showAbove) {
			pointerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			// A value of 0 removes the bottom-alignment rule left by an earlier call that showed
			// above, returning the pointer to the top.
			pointerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		}

		pointer.setLayoutParams(pointerLayoutParams);

		PointerDrawable pointerBackground = (PointerDrawable)pointer.getBackground();
		pointerBackground.direction = (showAbove ? 0 : 1);
		// Redraws the pointer with its new direction.
		pointerBackground.invalidateSelf();

		int[] parentLocation = new int[2];
		parentView.getLocationInWindow(parentLocation);
		
		popupWindow.showAtLocation(
			parentView,
			Gravity.NO_GRAVITY,
			parentLocation[0] + popupX,
			parentLocation[1] + popupY);
	}
}
