/*
 * Inflates card_search_result with a CardView root and binds its description and title TextViews.
 * The three-argument inflate calls the two-argument one, which looks up both IDs in order and
 * reports the first missing one by resource name. It then adds the root to parent when
 * attachToParent is set.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class CardSearchResultBinding implements ViewBinding {
  @NonNull
  public final CardView rootView;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView titleText;

  public CardSearchResultBinding(@NonNull CardView rootView,
      @NonNull TextView descriptionText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.descriptionText = descriptionText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static CardSearchResultBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    CardSearchResultBinding binding = inflate(inflater, parent);
    // Attachment happens here because the two-argument form always inflates with attachToRoot
    // false. When attachToParent is false, the root stays detached for the caller to place.
    if (attachToParent) {
      parent.addView(binding.getRoot());
    }
    return binding;
  }

  @NonNull
  public static CardSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    View root = inflater.inflate(R.layout.card_search_result, parent, false);
    int id;
    TextView view;
    missingId: {
      // The description is looked up first, so when both IDs are absent the report names
      // search_result_card_description_text_view.
      id = R.id.search_result_card_description_text_view;
      view = (TextView) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      TextView descriptionText = view;

      id = R.id.search_result_card_title_text_view;
      view = (TextView) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      TextView titleText = view;

      return new CardSearchResultBinding((CardView) root, descriptionText,
          titleText);
    }
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    return null;
  }

}
