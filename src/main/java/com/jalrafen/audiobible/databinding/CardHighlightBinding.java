/*
 * Inflates the card_highlight layout and keeps its root LinearLayout plus seven child views in
 * final fields, so a caller reaches each view without repeated lookups. inflate inflates the
 * layout without attaching it to parent. It then looks up each required ID in a fixed order inside
 * one labeled block and builds the binding only when every lookup succeeds. The first missing ID
 * leaves the block and is reported by its full resource name through ViewBindingErrors.fail.
 */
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

public final class CardHighlightBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final View colorIndicator;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final Button editButton;

  @NonNull
  public final ImageView expandButton;

  @NonNull
  public final LinearLayout expandedContent;

  @NonNull
  public final TextView titleText;

  public CardHighlightBinding(@NonNull LinearLayout rootView,
      @NonNull View colorIndicator, @NonNull Button deleteButton,
      @NonNull TextView descriptionText, @NonNull Button editButton,
      @NonNull ImageView expandButton,
      @NonNull LinearLayout expandedContent,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.colorIndicator = colorIndicator;
    this.deleteButton = deleteButton;
    this.descriptionText = descriptionText;
    this.editButton = editButton;
    this.expandButton = expandButton;
    this.expandedContent = expandedContent;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static CardHighlightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    // attachToRoot is false, so parent only supplies layout parameters for the root, and the card
    // is not added to parent here.
    View root = inflater.inflate(R.layout.card_highlight, parent, false);
    int id;
    View view;
    // id is set before every lookup, so after a break it names the view that was missing. For
    // example, if the edit button is absent, the three earlier lookups pass and the message ends
    // with the resource name of highlight_card_edit_button.
    missingId: {
      id = R.id.highlight_card_color_indicator;
      view = ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      View colorIndicator = view;

      id = R.id.highlight_card_delete_button;
      Button deleteButton = (Button) ViewBindings.findChildViewById(root, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.highlight_card_description_text_view;
      TextView descriptionText = (TextView) ViewBindings.findChildViewById(root, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.highlight_card_edit_button;
      Button editButton = (Button) ViewBindings.findChildViewById(root, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.highlight_card_expand_button;
      ImageView expandButton = (ImageView) ViewBindings.findChildViewById(root, id);
      if (expandButton == null) {
        break missingId;
      }

      id = R.id.highlight_card_expanded_content;
      LinearLayout expandedContent = (LinearLayout) ViewBindings.findChildViewById(root, id);
      if (expandedContent == null) {
        break missingId;
      }

      id = R.id.highlight_card_title_text_view;
      TextView titleText = (TextView) ViewBindings.findChildViewById(root, id);
      if (titleText == null) {
        break missingId;
      }

      // The root cast requires card_highlight's top view to be a LinearLayout; any other class
      // throws ClassCastException even though every child was found.
      return new CardHighlightBinding((LinearLayout) root, colorIndicator,
          deleteButton, descriptionText, editButton,
          expandButton, expandedContent, titleText);
    }
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    return null;
  }

}
