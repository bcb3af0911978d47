/*
 * Inflates a bookmark card for a given parent and binds its delete, edit and expand controls,
 * title and description text views and the expandable content layout. Every child it looks up is
 * stored, and the layout's root must be a LinearLayout.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class CardBookmarkBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootLayout;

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

  public CardBookmarkBinding(@NonNull LinearLayout rootView, @NonNull Button deleteButton,
      @NonNull TextView descriptionText, @NonNull Button editButton,
      @NonNull ImageView expandButton, @NonNull LinearLayout expandedContent,
      @NonNull TextView titleText) {
    this.rootLayout = rootView;
    this.deleteButton = deleteButton;
    this.descriptionText = descriptionText;
    this.editButton = editButton;
    this.expandButton = expandButton;
    this.expandedContent = expandedContent;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  /**
   * Passing the parent with attachToRoot false gives the card the parent's layout params without
   * adding it, so the caller attaches the root. Returns null once a child is missing.
   */
  public static CardBookmarkBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    View root = inflater.inflate(R.layout.card_bookmark, parent, false);
    int id;
    // Each lookup that fails stores its id and breaks out, jumping past the constructor to the
    // error report below.
    missingId: {
      Button deleteButton = ViewBindings.findChildViewById(root, R.id.bookmark_card_delete_button);
      if (deleteButton == null) {
        id = R.id.bookmark_card_delete_button;
        break missingId;
      }

      TextView descriptionText = ViewBindings.findChildViewById(root, R.id.bookmark_card_description_text_view);
      if (descriptionText == null) {
        id = R.id.bookmark_card_description_text_view;
        break missingId;
      }

      Button editButton = ViewBindings.findChildViewById(root, R.id.bookmark_card_edit_button);
      if (editButton == null) {
        id = R.id.bookmark_card_edit_button;
        break missingId;
      }

      // The expand control is found as an ImageView rather than a Button, so the layout may use
      // any ImageView subclass, ImageButton included.
      ImageView expandButton = ViewBindings.findChildViewById(root, R.id.bookmark_card_expand_button);
      if (expandButton == null) {
        id = R.id.bookmark_card_expand_button;
        break missingId;
      }

      // If both this content layout and the title were missing, the content id would be reported,
      // as it is tested first.
      LinearLayout expandedContent = ViewBindings.findChildViewById(root, R.id.bookmark_card_expanded_content);
      if (expandedContent == null) {
        id = R.id.bookmark_card_expanded_content;
        break missingId;
      }

      TextView titleText = ViewBindings.findChildViewById(root, R.id.bookmark_card_title_text_view);
      if (titleText == null) {
        id = R.id.bookmark_card_title_text_view;
        break missingId;
      }

      return new CardBookmarkBinding((LinearLayout) root, deleteButton, descriptionText, editButton,
          expandButton, expandedContent, titleText);
    }
    // Converts id to its resource name for the message, then returns null after handing it to
    // ViewBindingErrors.
    String missingId = root.getResources().getResourceName(id);
    ViewBindingErrors.reportError("Missing required view with ID: ".concat(missingId));
    return null;
  }
}
