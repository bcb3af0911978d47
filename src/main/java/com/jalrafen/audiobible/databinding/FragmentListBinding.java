/*
 * Inflates fragment_list and binds its ConstraintLayout root and the ListView under list_view. The
 * three-argument inflate delegates to the two-argument one, which reports a missing ListView by
 * resource name. It then adds the root to parent when attachToParent is true.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class FragmentListBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ListView listView;

  public FragmentListBinding(@NonNull ConstraintLayout rootView, @NonNull ListView listView) {
    this.rootView = rootView;
    this.listView = listView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    FragmentListBinding binding = inflate(inflater, parent);
    // The two-argument form always inflates with attachToRoot false, so this addView is the only
    // place the root joins parent.
    if (attachToParent) {
      parent.addView(binding.getRoot());
    }
    return binding;
  }

  @NonNull
  public static FragmentListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    View root = inflater.inflate(R.layout.fragment_list, parent, false);
    int id;
    ListView view;
    missingId: {
      id = R.id.list_view;
      view = (ListView) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      ListView listView = view;

      // The ListView is the only required child, so one successful lookup plus a ConstraintLayout
      // root is enough to build the binding.
      return new FragmentListBinding((ConstraintLayout) root, listView);
    }
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    return null;
  }

}
