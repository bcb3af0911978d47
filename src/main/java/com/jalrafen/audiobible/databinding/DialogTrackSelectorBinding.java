/*
 * Holds a LinearLayout root and a RecyclerView for the track list. There is no inflate method, so
 * the caller finds both views and passes them in; getRoot returns the root.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class DialogTrackSelectorBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final RecyclerView trackList;

  public DialogTrackSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView trackList) {
    this.rootView = rootView;
    this.trackList = trackList;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

}
