package com.jalrafen.audiobible.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Keeps a floating button above a Snackbar shown in the same CoordinatorLayout: the view moves up
 * by the part of the snackbar that covers it, and back down when the snackbar leaves.
 */
public class SnackbarAwareBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

	@Override
	public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull View dependency) {
		return dependency instanceof Snackbar.SnackbarLayout;
	}

	@Override
	public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull View dependency) {
		final float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
		child.setTranslationY(translationY);
		return true;
	}

	@Override
	public void onDependentViewRemoved(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull View dependency) {
		child.setTranslationY(0);
	}
}
