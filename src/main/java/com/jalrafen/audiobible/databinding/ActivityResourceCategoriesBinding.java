/*
 * Pairs a root LinearLayout with a categories ListView; lacking an inflate or bind method, it
 * relies on the caller to find both views and hand them to the constructor.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ActivityResourceCategoriesBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final ListView categoriesListView;

  public ActivityResourceCategoriesBinding(@NonNull LinearLayout rootView,
      @NonNull ListView categoriesListView) {
    this.rootLayout = rootView;
    this.categoriesListView = categoriesListView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }
}
