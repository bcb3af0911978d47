/*
 * Pairs a root FrameLayout with a ProgressBar; there is no inflate or bind method here, so the
 * caller finds both views and passes them to the constructor.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ActivityMediaCastControllerBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootLayout;

  @NonNull
  public final ProgressBar progressBar;

  public ActivityMediaCastControllerBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar progressBar) {
    this.rootLayout = rootView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }
}
