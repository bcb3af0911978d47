/*
 * Extends the getbase floating action button so that a CoordinatorLayout gives it a
 * SnackbarAwareBehavior; the one-argument constructor passes null attributes.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class FloatingActionButton extends com.getbase.floatingactionbutton.FloatingActionButton implements CoordinatorLayout.AttachedBehavior {
	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CoordinatorLayout.Behavior<FloatingActionButton> getBehavior() {
		// A new Behavior is created on every call.
		return new FloatingActionButton.Behavior();
	}

	public static class Behavior extends SnackbarAwareBehavior<FloatingActionButton> {
	}
}
