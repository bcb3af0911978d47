/*
 * Pairs a root RelativeLayout with a ProgressBar; with no factory method, the caller locates both
 * views and passes them to the constructor, and getRoot returns the RelativeLayout.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ActivityTvAudioPlaybackBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final ProgressBar progressBar;

  public ActivityTvAudioPlaybackBinding(@NonNull RelativeLayout rootView,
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
