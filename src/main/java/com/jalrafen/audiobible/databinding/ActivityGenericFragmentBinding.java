/*
 * Inflates the generic fragment layout, verifies in fixed order that the fragment container,
 * toolbar, toolbar subtitle and toolbar title all exist, and keeps the container and toolbar with
 * the root LinearLayout. The two toolbar text views are checked for presence only and are not
 * stored.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class ActivityGenericFragmentBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final Toolbar toolbar;

  public ActivityGenericFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout fragmentContainer, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Returns null if any of the four children is missing; the layout's root must be a LinearLayout
   * or the final cast throws ClassCastException.
   */
  public static ActivityGenericFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_generic_fragment, null, false);
    int id;
    missingId: {
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(root, R.id.fragment_container);
      if (fragmentContainer == null) {
        id = R.id.fragment_container;
        break missingId;
      }

      Toolbar toolbar = ViewBindings.findChildViewById(root, R.id.toolbar);
      if (toolbar == null) {
        id = R.id.toolbar;
        break missingId;
      }

      // Checked only for presence; if both subtitle and title were absent, the subtitle id is
      // reported because it is tested first.
      if ((AppCompatTextView) ViewBindings.findChildViewById(root, R.id.toolbar_subtitle) == null) {
        id = R.id.toolbar_subtitle;
        break missingId;
      }

      if ((AppCompatTextView) ViewBindings.findChildViewById(root, R.id.toolbar_title) == null) {
        id = R.id.toolbar_title;
        break missingId;
      }

      return new ActivityGenericFragmentBinding((LinearLayout) root, fragmentContainer, toolbar);
    }
    // Turns the stored numeric id into its resource name, of the form package:id/entry, for the
    // error message.
    String missingId = root.getResources().getResourceName(id);
    ViewBindingErrors.reportError("Missing required view with ID: ".concat(missingId));
    return null;
  }
}
