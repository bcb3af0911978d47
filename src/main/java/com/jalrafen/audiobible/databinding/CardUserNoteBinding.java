/*
 * Inflates card_user_note and binds its LinearLayout root plus six views: delete and edit Buttons,
 * an expand ImageView, the expanded-content layout, and title and description TextViews. The
 * two-argument inflate looks up the six IDs in order inside a labeled block and reports the first
 * missing one by resource name. The three-argument form wraps it and can also attach the root. The
 * constructor stores each Button under two field names, so deleteButton and
 * userNoteCardDeleteButton always refer to one view, as do editButton and userNoteCardEditButton.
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

public final class CardUserNoteBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button userNoteCardDeleteButton;

  /** The same view as userNoteCardDeleteButton, under the name the notes screen uses. */
  @NonNull
  public final Button deleteButton;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final Button userNoteCardEditButton;

  /** The same view as userNoteCardEditButton, under the name the notes screen uses. */
  @NonNull
  public final Button editButton;

  @NonNull
  public final ImageView expandButton;

  @NonNull
  public final LinearLayout expandedContent;

  @NonNull
  public final TextView titleText;

  /**
   * Takes six views. The two Button parameters come in delete-then-edit order, and swapping them
   * would still compile, binding each action to the other button.
   */
  public CardUserNoteBinding(@NonNull LinearLayout rootView,
      @NonNull Button userNoteCardDeleteButton, @NonNull TextView descriptionText,
      @NonNull Button userNoteCardEditButton, @NonNull ImageView expandButton,
      @NonNull LinearLayout expandedContent, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.userNoteCardDeleteButton = userNoteCardDeleteButton;
    this.deleteButton = userNoteCardDeleteButton;
    this.descriptionText = descriptionText;
    this.userNoteCardEditButton = userNoteCardEditButton;
    this.editButton = userNoteCardEditButton;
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
  public static CardUserNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    // Inflated detached from parent; when a parent is given, it only shapes the root's layout
    // parameters.
    View root = inflater.inflate(R.layout.card_user_note, parent, false);
    int id;
    // There is no shared view variable: each lookup gets its own typed local. id is set before
    // each search, so a break leaves it on the missing view, e.g. user_note_card_edit_button when
    // only that button is absent.
    missingId: {
      id = R.id.user_note_card_delete_button;
      Button userNoteCardDeleteButton = (Button) ViewBindings.findChildViewById(root, id);
      if (userNoteCardDeleteButton == null) {
        break missingId;
      }

      id = R.id.user_note_card_description_text_view;
      TextView descriptionText = (TextView) ViewBindings.findChildViewById(root, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.user_note_card_edit_button;
      Button userNoteCardEditButton = (Button) ViewBindings.findChildViewById(root, id);
      if (userNoteCardEditButton == null) {
        break missingId;
      }

      id = R.id.user_note_card_expand_button;
      ImageView expandButton = (ImageView) ViewBindings.findChildViewById(root, id);
      if (expandButton == null) {
        break missingId;
      }

      id = R.id.user_note_card_expanded_content;
      LinearLayout expandedContent = (LinearLayout) ViewBindings.findChildViewById(root, id);
      if (expandedContent == null) {
        break missingId;
      }

      id = R.id.user_note_card_title_text_view;
      TextView titleText = (TextView) ViewBindings.findChildViewById(root, id);
      if (titleText == null) {
        break missingId;
      }

      return new CardUserNoteBinding((LinearLayout) root, userNoteCardDeleteButton,
          descriptionText, userNoteCardEditButton, expandButton,
          expandedContent, titleText);
    }
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    return null;
  }


  /** Three-argument form of the generated bindings; attachToParent adds the root to parent. */
  @NonNull
  public static CardUserNoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Reuses the two-argument lookup path, so missing views are reported exactly as there. The
    // root is added only when attachToParent is true and parent is non-null.
    CardUserNoteBinding binding = inflate(inflater, parent);
    if (attachToParent && parent != null) {
      parent.addView(binding.getRoot());
    }
    return binding;
  }
}
