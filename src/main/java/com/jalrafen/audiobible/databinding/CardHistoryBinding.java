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

/**
 * Holds the three text views of the card_history layout. All three are required, and inflate fails
 * if any is absent.
 */
public final class CardHistoryBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView historyCardDescriptionTextView;

  @NonNull
  public final TextView historyCardPlaylistNameTextView;

  @NonNull
  public final TextView historyCardTitleTextView;

  public CardHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView historyCardDescriptionTextView,
      @NonNull TextView historyCardPlaylistNameTextView,
      @NonNull TextView historyCardTitleTextView) {
    this.rootView = rootView;
    this.historyCardDescriptionTextView = historyCardDescriptionTextView;
    this.historyCardPlaylistNameTextView = historyCardPlaylistNameTextView;
    this.historyCardTitleTextView = historyCardTitleTextView;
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
    // One variable serves all three lookups, so each result is copied to its own local before the
    // next lookup overwrites it.
    TextView view;
    // The first lookup that returns null breaks out of the block, and id then names that missing
    // view in the error.
    missingId: {
      id = R.id.history_card_description_text_view;
      view = (TextView) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      TextView historyCardDescriptionTextView = view;

      id = R.id.history_card_playlist_name_text_view;
      view = (TextView) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      TextView historyCardPlaylistNameTextView = view;

      id = R.id.history_card_title_text_view;
      view = (TextView) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      TextView historyCardTitleTextView = view;

      // The layout's root must be a LinearLayout, or this cast throws.
      return new CardHistoryBinding((LinearLayout) root, historyCardDescriptionTextView,
          historyCardPlaylistNameTextView, historyCardTitleTextView);
    }
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    return null;
  }

}
