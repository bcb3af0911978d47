/*
 * Inflates dynamic_menu_banner_header, a ConstraintLayout with one BannerRotatorView, and can
 * attach it to a parent. Unlike the card bindings, it checks a single ID without a labeled block
 * and reports a miss through ViewBindingErrors.reportError rather than fail.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.widget.BannerRotatorView;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Holds a ConstraintLayout root and its BannerRotatorView.
 */
public final class DynamicMenuBannerHeaderBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final BannerRotatorView dynamicMenuBannerRotator;

  public DynamicMenuBannerHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull BannerRotatorView dynamicMenuBannerRotator) {
    this.rootView = rootView;
    this.dynamicMenuBannerRotator = dynamicMenuBannerRotator;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /**
   * Binds the required banner rotator; a missing one is reported by resource name, and null is
   * returned.
   */
  @NonNull
  public static DynamicMenuBannerHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is added to parent before the rotator lookup, so the layout is already in parent
    // whether or not that lookup succeeds.
    View root = inflater.inflate(R.layout.dynamic_menu_banner_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    int id = R.id.dynamic_menu_banner_rotator;
    // findChildViewById is generic, so no explicit cast is written here. A view of another class
    // with this ID still surfaces as ClassCastException at this assignment.
    BannerRotatorView dynamicMenuBannerRotator = ViewBindings.findChildViewById(root, id);
    if (dynamicMenuBannerRotator != null) {
      return new DynamicMenuBannerHeaderBinding((ConstraintLayout) root, dynamicMenuBannerRotator);
    }
    String missingId = root.getResources().getResourceName(id);
    ViewBindingErrors.reportError("Missing required view with ID: ".concat(missingId));
    return null;
  }
}
