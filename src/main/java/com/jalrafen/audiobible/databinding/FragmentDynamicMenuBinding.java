/*
 * Inflates fragment_dynamic_menu and binds its ConstraintLayout root and the menu RecyclerView.
 * inflate requires four IDs in order: footer image, recycler view, toolbar and toolbar spacer. It
 * reports the first missing one by resource name, but the binding keeps a field only for the
 * recycler view.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class FragmentDynamicMenuBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView dynamicMenuRecyclerView;

  public FragmentDynamicMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView dynamicMenuRecyclerView) {
    this.rootView = rootView;
    this.dynamicMenuRecyclerView = dynamicMenuRecyclerView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDynamicMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    View root = inflater.inflate(R.layout.fragment_dynamic_menu, parent, false);
    int id;
    // view is reused for the three required views that get no field. Each is cast to its expected
    // class, so an ID bound to another view class throws ClassCastException.
    View view;
    missingId: {
      id = R.id.dynamic_menu_footer;
      view = (ImageView) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.dynamic_menu_recycler_view;
      RecyclerView dynamicMenuRecyclerView = (RecyclerView) ViewBindings.findChildViewById(root, id);
      if (dynamicMenuRecyclerView == null) {
        break missingId;
      }

      // A failure at this step means the footer and recycler view were found, and the report names
      // the toolbar ID.
      id = R.id.toolbar;
      view = (Toolbar) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.toolbar_margin_spacer;
      view = (Space) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }

      return new FragmentDynamicMenuBinding((ConstraintLayout) root, dynamicMenuRecyclerView);
    }
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    return null;
  }

}
