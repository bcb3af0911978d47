/*
 * Inflates the extension list layout and checks that its list view and toolbar exist before
 * wrapping the root LinearLayout and the list view in a binding.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class ActivityBibleExtensionListBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final ListView extensionListView;

  public ActivityBibleExtensionListBinding(@NonNull LinearLayout rootView,
      @NonNull ListView extensionListView) {
    this.rootLayout = rootView;
    this.extensionListView = extensionListView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  /**
   * Inflates without a parent, so the root's layout_ attributes are not applied until it is
   * attached; returns null once a required child is missing.
   */
  public static ActivityBibleExtensionListBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_bible_extension_list, null, false);
    int id;
    // Each failed lookup stores its id and breaks out of this block, skipping the return and
    // reaching the error report, so the first missing id in check order is the one named.
    missingId: {
      ListView extensionListView = ViewBindings.findChildViewById(root, R.id.extension_list_view);
      if (extensionListView == null) {
        id = R.id.extension_list_view;
        break missingId;
      }

      // The toolbar must exist but is not kept in the binding.
      Toolbar toolbar = ViewBindings.findChildViewById(root, R.id.toolbar);
      if (toolbar == null) {
        id = R.id.toolbar;
        break missingId;
      }

      return new ActivityBibleExtensionListBinding((LinearLayout) root, extensionListView);
    }
    String missingId = root.getResources().getResourceName(id);
    ViewBindingErrors.reportError("Missing required view with ID: ".concat(missingId));
    return null;
  }
}
