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
 * Binds the card_user_note layout. Unlike the highlight card it has no color indicator, and all
 * six child views are required.
 */
public final class CardUserNoteBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button userNoteCardDeleteButton;

  @NonNull
  public final TextView userNoteCardDescriptionTextView;

  @NonNull
  public final Button userNoteCardEditButton;

  @NonNull
  public final ImageView userNoteCardExpandButton;

  @NonNull
  public final LinearLayout userNoteCardExpandedContent;

  @NonNull
  public final TextView userNoteCardTitleTextView;

  /**
   * Two Buttons and two TextViews sit among the parameters, so swapped arguments of the same type
   * still compile.
   */
  public CardUserNoteBinding(@NonNull LinearLayout rootView,
      @NonNull Button userNoteCardDeleteButton, @NonNull TextView userNoteCardDescriptionTextView,
      @NonNull Button userNoteCardEditButton, @NonNull ImageView userNoteCardExpandButton,
      @NonNull LinearLayout userNoteCardExpandedContent, @NonNull TextView userNoteCardTitleTextView) {
    this.rootView = rootView;
    this.userNoteCardDeleteButton = userNoteCardDeleteButton;
    this.userNoteCardDescriptionTextView = userNoteCardDescriptionTextView;
    this.userNoteCardEditButton = userNoteCardEditButton;
    this.userNoteCardExpandButton = userNoteCardExpandButton;
    this.userNoteCardExpandedContent = userNoteCardExpandedContent;
    this.userNoteCardTitleTextView = userNoteCardTitleTextView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static CardUserNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    // The card comes back detached, and the caller adds it to parent or another container.
    View root = inflater.inflate(R.layout.card_user_note, parent, false);
    int id;
    // There is no shared view variable here: each lookup gets its own typed local. The first null
    // breaks out with id naming that view.
    missingId: {
      id = R.id.user_note_card_delete_button;
      // A view with this ID but another type throws ClassCastException here rather than being
      // reported as missing.
      Button userNoteCardDeleteButton = (Button) ViewBindings.findChildViewById(root, id);
      if (userNoteCardDeleteButton == null) {
        break missingId;
      }

      id = R.id.user_note_card_description_text_view;
      TextView userNoteCardDescriptionTextView = (TextView) ViewBindings.findChildViewById(root, id);
      if (userNoteCardDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.user_note_card_edit_button;
      Button userNoteCardEditButton = (Button) ViewBindings.findChildViewById(root, id);
      if (userNoteCardEditButton == null) {
        break missingId;
      }

      id = R.id.user_note_card_expand_button;
      ImageView userNoteCardExpandButton = (ImageView) ViewBindings.findChildViewById(root, id);
      if (userNoteCardExpandButton == null) {
        break missingId;
      }

      id = R.id.user_note_card_expanded_content;
      LinearLayout userNoteCardExpandedContent = (LinearLayout) ViewBindings.findChildViewById(root, id);
      if (userNoteCardExpandedContent == null) {
        break missingId;
      }

      id = R.id.user_note_card_title_text_view;
      TextView userNoteCardTitleTextView = (TextView) ViewBindings.findChildViewById(root, id);
      if (userNoteCardTitleTextView == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout, or this cast throws.
      return new CardUserNoteBinding((LinearLayout) root, userNoteCardDeleteButton,
          userNoteCardDescriptionTextView, userNoteCardEditButton, userNoteCardExpandButton,
          userNoteCardExpandedContent, userNoteCardTitleTextView);
    }
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    // Reached only if fail returns normally.
    return null;
  }

}
