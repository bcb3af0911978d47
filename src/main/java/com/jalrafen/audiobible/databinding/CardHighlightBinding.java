package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Holds the views of the card_highlight layout. Every field is final and non-null, and only the
 * constructor sets it.
 */
public final class CardHighlightBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final View highlightCardColorIndicator;

  @NonNull
  public final Button highlightCardDeleteButton;

  @NonNull
  public final TextView highlightCardDescriptionTextView;

  @NonNull
  public final Button highlightCardEditButton;

  @NonNull
  public final ImageView highlightCardExpandButton;

  @NonNull
  public final LinearLayout highlightCardExpandedContent;

  @NonNull
  public final TextView highlightCardTitleTextView;

  /**
   * Stores the given views as they are; it looks nothing up and checks nothing.
   */
  public CardHighlightBinding(@NonNull LinearLayout rootView,
      @NonNull View highlightCardColorIndicator, @NonNull Button highlightCardDeleteButton,
      @NonNull TextView highlightCardDescriptionTextView, @NonNull Button highlightCardEditButton,
      @NonNull ImageView highlightCardExpandButton,
      @NonNull LinearLayout highlightCardExpandedContent,
      @NonNull TextView highlightCardTitleTextView) {
    this.rootView = rootView;
    this.highlightCardColorIndicator = highlightCardColorIndicator;
    this.highlightCardDeleteButton = highlightCardDeleteButton;
    this.highlightCardDescriptionTextView = highlightCardDescriptionTextView;
    this.highlightCardEditButton = highlightCardEditButton;
    this.highlightCardExpandButton = highlightCardExpandButton;
    this.highlightCardExpandedContent = highlightCardExpandedContent;
    this.highlightCardTitleTextView = highlightCardTitleTextView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static CardHighlightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    // attachToRoot is false, so the card comes back detached. parent only supplies layout params,
    // and the caller adds the view.
    View root = inflater.inflate(R.layout.card_highlight, parent, false);
    int id;
    View view;
    // The first lookup that finds no view breaks out of this block. id still holds that view's ID,
    // so the error names it.
    missingId: {
      id = R.id.highlight_card_color_indicator;
      view = ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      View highlightCardColorIndicator = view;

      id = R.id.highlight_card_delete_button;
      // The cast runs before the null check. A view with this ID but another type throws
      // ClassCastException here instead of taking the missing-view path.
      Button highlightCardDeleteButton = (Button) ViewBindings.findChildViewById(root, id);
      if (highlightCardDeleteButton == null) {
        break missingId;
      }

      id = R.id.highlight_card_description_text_view;
      TextView highlightCardDescriptionTextView = (TextView) ViewBindings.findChildViewById(root, id);
      if (highlightCardDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.highlight_card_edit_button;
      Button highlightCardEditButton = (Button) ViewBindings.findChildViewById(root, id);
      if (highlightCardEditButton == null) {
        break missingId;
      }

      id = R.id.highlight_card_expand_button;
      ImageView highlightCardExpandButton = (ImageView) ViewBindings.findChildViewById(root, id);
      if (highlightCardExpandButton == null) {
        break missingId;
      }

      id = R.id.highlight_card_expanded_content;
      LinearLayout highlightCardExpandedContent = (LinearLayout) ViewBindings.findChildViewById(root, id);
      if (highlightCardExpandedContent == null) {
        break missingId;
      }

      id = R.id.highlight_card_title_text_view;
      TextView highlightCardTitleTextView = (TextView) ViewBindings.findChildViewById(root, id);
      if (highlightCardTitleTextView == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout, or this cast throws.
      return new CardHighlightBinding((LinearLayout) root, highlightCardColorIndicator,
          highlightCardDeleteButton, highlightCardDescriptionTextView, highlightCardEditButton,
          highlightCardExpandButton, highlightCardExpandedContent, highlightCardTitleTextView);
    }
    // Reached only by a break. The message carries the full resource name of the ID that failed.
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    // Reached only if fail returns normally.
    return null;
  }

}
