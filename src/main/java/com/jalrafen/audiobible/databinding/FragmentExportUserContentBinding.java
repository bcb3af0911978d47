/*
 * Holds a ConstraintLayout root and its export Button. There is no inflate method, so the caller
 * looks up both views and passes them to the constructor; getRoot returns that root.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class FragmentExportUserContentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button exportButton;

  public FragmentExportUserContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button exportButton) {
    this.rootView = rootView;
    this.exportButton = exportButton;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

}
