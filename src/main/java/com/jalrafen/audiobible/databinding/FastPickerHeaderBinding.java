package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Holds a LinearLayout root and fastPickerCellContents. There is no inflate method, so the caller supplies both
 * views.
 */
public final class FastPickerHeaderBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView fastPickerCellContents;

  public FastPickerHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView fastPickerCellContents) {
    this.rootView = rootView;
    this.fastPickerCellContents = fastPickerCellContents;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

}
