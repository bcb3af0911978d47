/*
 * Inflates dynamic_menu_section_header, can attach it to parent, and binds its LinearLayout root.
 * Its one title TextView is exposed under two field names that hold the same reference.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class DynamicMenuSectionHeaderBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView titleText;

  /** The adapter's name for titleText. */
  @NonNull
  public final TextView dynamicMenuSectionHeaderTextView;

  public DynamicMenuSectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.dynamicMenuSectionHeaderTextView = titleText;
  }

  @NonNull
  public static DynamicMenuSectionHeaderBinding inflate(@NonNull android.view.LayoutInflater inflater,
      @androidx.annotation.Nullable android.view.ViewGroup parent, boolean attachToParent) {
    // The root is added to parent before the title is looked up. The lookup uses
    // View.findViewById, which also matches root itself, and no missing-ID report is made here.
    View root = inflater.inflate(org.dortefen.lcmbible.R.layout.dynamic_menu_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new DynamicMenuSectionHeaderBinding((LinearLayout) root,
        (TextView) root.findViewById(org.dortefen.lcmbible.R.id.dynamic_menu_section_header_text_view));
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

}
