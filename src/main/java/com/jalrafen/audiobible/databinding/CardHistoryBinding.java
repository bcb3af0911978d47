/*
 * Inflates card_history and binds its LinearLayout root plus three TextViews: description,
 * playlist name and title. The two-argument inflate does the lookups inside a labeled block and
 * reports the first missing ID by resource name. The three-argument form wraps it and can also
 * attach the root.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class CardHistoryBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView playlistNameText;

  @NonNull
  public final TextView titleText;

  public CardHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView descriptionText,
      @NonNull TextView playlistNameText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.descriptionText = descriptionText;
    this.playlistNameText = playlistNameText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static CardHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    View root = inflater.inflate(R.layout.card_history, parent, false);
    int id;
    TextView view;
    // One TextView variable is reused for each lookup. The cast runs before the null check, so a
    // view with the right ID but a non-TextView class throws ClassCastException instead of
    // reaching the missing-ID report.
    missingId: {
      id = R.id.history_card_description_text_view;
      view = (TextView) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      TextView descriptionText = view;

      id = R.id.history_card_playlist_name_text_view;
      view = (TextView) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      TextView playlistNameText = view;

      id = R.id.history_card_title_text_view;
      view = (TextView) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      TextView titleText = view;

      return new CardHistoryBinding((LinearLayout) root, descriptionText,
          playlistNameText, titleText);
    }
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    return null;
  }


  /** Three-argument form of the generated bindings; attachToParent adds the root to parent. */
  @NonNull
  public static CardHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The wrapped call inflates with attachToRoot false, so adding to parent happens only here. If
    // attachToParent is true but parent is null, nothing is added and the detached binding is
    // still returned.
    CardHistoryBinding binding = inflate(inflater, parent);
    if (attachToParent && parent != null) {
      parent.addView(binding.getRoot());
    }
    return binding;
  }
}
