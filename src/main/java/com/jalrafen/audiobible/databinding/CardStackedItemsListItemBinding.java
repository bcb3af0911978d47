/*
 * Holds a LinearLayout root and an FSImageView and has no inflate method, so the caller must find
 * both views and pass them to the constructor; getRoot returns that root unchanged.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.FSImageView;

public final class CardStackedItemsListItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final FSImageView image;

  public CardStackedItemsListItemBinding(@NonNull LinearLayout rootView,
      @NonNull FSImageView image) {
    this.rootView = rootView;
    this.image = image;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

}
