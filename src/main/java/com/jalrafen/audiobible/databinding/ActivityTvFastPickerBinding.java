/*
 * Pairs a root LinearLayout with an AppCompatTextView; no inflate or bind method exists, so the
 * caller looks up both views, passes them to the constructor and gets the layout back from
 * getRoot.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

public final class ActivityTvFastPickerBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final AppCompatTextView textView;

  public ActivityTvFastPickerBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView textView) {
    this.rootLayout = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }
}
