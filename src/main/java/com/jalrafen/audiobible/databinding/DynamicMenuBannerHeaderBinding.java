package com.jalrafen.audiobible.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.BannerRotatorView;

/**
 * Holds a ConstraintLayout root and its BannerRotatorView. There is no inflate method, so callers
 * supply both views to the constructor.
 */
public final class DynamicMenuBannerHeaderBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final BannerRotatorView bannerRotator;

  public DynamicMenuBannerHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull BannerRotatorView bannerRotator) {
    this.rootView = rootView;
    this.bannerRotator = bannerRotator;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

}
