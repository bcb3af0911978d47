/*
 * Inflates card_items_list_category, whose root must be an AspectRatioCardView, and binds its
 * FSImageView and TextView. inflate checks three IDs in order, reports the first missing one by
 * resource name, and otherwise builds the binding.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.widget.AspectRatioCardView;
import com.jalrafen.audiobible.widget.FSImageView;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class CardItemsListCategoryBinding implements ViewBinding {
  @NonNull
  public final AspectRatioCardView rootView;

  @NonNull
  public final FSImageView image;

  @NonNull
  public final TextView textView;

  public CardItemsListCategoryBinding(@NonNull AspectRatioCardView rootView,
      @NonNull FSImageView image,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.image = image;
    this.textView = textView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static CardItemsListCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    View root = inflater.inflate(R.layout.card_items_list_category, parent, false);
    int id;
    View view;
    missingId: {
      id = R.id.items_list_category_card_content_view;
      // The content RelativeLayout must be present for inflate to succeed, yet the binding keeps
      // no field for it; this local exists only for the null check.
      view = (RelativeLayout) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.items_list_category_card_image_view;
      FSImageView image = (FSImageView) ViewBindings.findChildViewById(root, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.items_list_category_card_text_view;
      TextView textView = (TextView) ViewBindings.findChildViewById(root, id);
      if (textView == null) {
        break missingId;
      }

      // Casting root requires the layout's top view to be an AspectRatioCardView; otherwise
      // ClassCastException is thrown even after all three lookups passed.
      return new CardItemsListCategoryBinding((AspectRatioCardView) root,
          image, textView);
    }
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    return null;
  }

}
