/*
 * Extends the getbase floating actions menu so that a CoordinatorLayout gives it a
 * SnackbarAwareBehavior; the one-argument constructor passes null attributes.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu implements CoordinatorLayout.AttachedBehavior {
	public FloatingActionsMenu(Context context) {
		this(context, null);
	}

	public FloatingActionsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CoordinatorLayout.Behavior<FloatingActionsMenu> getBehavior() {
		// A new Behavior is created on every call.
		return new FloatingActionsMenu.Behavior();
	}

	public static class Behavior extends SnackbarAwareBehavior<FloatingActionsMenu> {
	}
}
