/*
 * Inflates card_tag and binds its LinearLayout root plus thirteen views. Four of them are
 * LinearLayout buttons, for bookmarks, highlights, playlists and user notes, each with its own
 * count TextView. The rest are delete and rename Buttons, an expand ImageView, an expanded-content
 * layout and a title. inflate looks up the thirteen IDs in a fixed order inside one labeled block
 * and reports the first missing ID by resource name. The constructor also copies six of these
 * views into short-named alias fields, so each of those views is reachable through two fields
 * holding the same reference.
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

public final class CardTagBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout tagCardBookmarksButton;

  @NonNull
  public final TextView tagCardBookmarksCountTextView;

  @NonNull
  public final Button tagCardDeleteButton;

  @NonNull
  public final ImageView tagCardExpandButton;

  @NonNull
  public final LinearLayout expandedContent;

  @NonNull
  public final LinearLayout tagCardHighlightsButton;

  @NonNull
  public final TextView tagCardHighlightsCountTextView;

  @NonNull
  public final LinearLayout tagCardPlaylistsButton;

  @NonNull
  public final TextView tagCardPlaylistsCountTextView;

  @NonNull
  public final Button tagCardRenameButton;

  @NonNull
  public final TextView tagCardTitleTextView;

  @NonNull
  public final LinearLayout tagCardUserNotesButton;

  @NonNull
  public final TextView tagCardUserNotesCountTextView;

  // Shorter names TagsFragment uses for the same views.
  public final ImageView expandButton;
  public final TextView titleText;
  public final TextView playlistsCountText;
  public final TextView bookmarksCountText;
  public final TextView highlightsCountText;
  public final TextView userNotesCountText;

  /**
   * Takes the thirteen views in alphabetical order of their IDs. Argument order matters because
   * several parameters share a type: swapping the two Buttons would still compile and bind delete
   * to rename.
   */
  public CardTagBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout tagCardBookmarksButton,
      @NonNull TextView tagCardBookmarksCountTextView, @NonNull Button tagCardDeleteButton,
      @NonNull ImageView tagCardExpandButton, @NonNull LinearLayout expandedContent,
      @NonNull LinearLayout tagCardHighlightsButton,
      @NonNull TextView tagCardHighlightsCountTextView, @NonNull LinearLayout tagCardPlaylistsButton,
      @NonNull TextView tagCardPlaylistsCountTextView, @NonNull Button tagCardRenameButton,
      @NonNull TextView tagCardTitleTextView, @NonNull LinearLayout tagCardUserNotesButton,
      @NonNull TextView tagCardUserNotesCountTextView) {
    this.rootView = rootView;
    this.tagCardBookmarksButton = tagCardBookmarksButton;
    this.tagCardBookmarksCountTextView = tagCardBookmarksCountTextView;
    this.tagCardDeleteButton = tagCardDeleteButton;
    this.tagCardExpandButton = tagCardExpandButton;
    this.expandedContent = expandedContent;
    this.tagCardHighlightsButton = tagCardHighlightsButton;
    this.tagCardHighlightsCountTextView = tagCardHighlightsCountTextView;
    this.tagCardPlaylistsButton = tagCardPlaylistsButton;
    this.tagCardPlaylistsCountTextView = tagCardPlaylistsCountTextView;
    this.tagCardRenameButton = tagCardRenameButton;
    this.tagCardTitleTextView = tagCardTitleTextView;
    this.tagCardUserNotesButton = tagCardUserNotesButton;
    this.tagCardUserNotesCountTextView = tagCardUserNotesCountTextView;
    // Each alias reuses a constructor parameter, so expandButton == tagCardExpandButton and
    // likewise for the other five; a change made through either name affects the same view.
    this.expandButton = tagCardExpandButton;
    this.titleText = tagCardTitleTextView;
    this.playlistsCountText = tagCardPlaylistsCountTextView;
    this.bookmarksCountText = tagCardBookmarksCountTextView;
    this.highlightsCountText = tagCardHighlightsCountTextView;
    this.userNotesCountText = tagCardUserNotesCountTextView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static CardTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    // Inflated detached: parent only supplies layout parameters, and the caller attaches getRoot()
    // itself.
    View root = inflater.inflate(R.layout.card_tag, parent, false);
    int id;
    View view;
    // Lookups run in constructor-argument order, and the block exits at the first null, so later
    // IDs are never searched. For example, if tag_card_rename_button is missing, nine lookups
    // pass, id is left at the rename ID and the message names it.
    missingId: {
      id = R.id.tag_card_bookmarks_button;
      // view is declared as View, so the cast back to LinearLayout on the next line is required. A
      // non-LinearLayout view with this ID already fails at this cast.
      view = (LinearLayout) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      LinearLayout tagCardBookmarksButton = (LinearLayout) view;

      id = R.id.tag_card_bookmarks_count_text_view;
      TextView tagCardBookmarksCountTextView = (TextView) ViewBindings.findChildViewById(root, id);
      if (tagCardBookmarksCountTextView == null) {
        break missingId;
      }

      id = R.id.tag_card_delete_button;
      Button tagCardDeleteButton = (Button) ViewBindings.findChildViewById(root, id);
      if (tagCardDeleteButton == null) {
        break missingId;
      }

      id = R.id.tag_card_expand_button;
      ImageView tagCardExpandButton = (ImageView) ViewBindings.findChildViewById(root, id);
      if (tagCardExpandButton == null) {
        break missingId;
      }

      id = R.id.tag_card_expanded_content;
      LinearLayout expandedContent = (LinearLayout) ViewBindings.findChildViewById(root, id);
      if (expandedContent == null) {
        break missingId;
      }

      id = R.id.tag_card_highlights_button;
      LinearLayout tagCardHighlightsButton = (LinearLayout) ViewBindings.findChildViewById(root, id);
      if (tagCardHighlightsButton == null) {
        break missingId;
      }

      id = R.id.tag_card_highlights_count_text_view;
      TextView tagCardHighlightsCountTextView = (TextView) ViewBindings.findChildViewById(root, id);
      if (tagCardHighlightsCountTextView == null) {
        break missingId;
      }

      id = R.id.tag_card_playlists_button;
      LinearLayout tagCardPlaylistsButton = (LinearLayout) ViewBindings.findChildViewById(root, id);
      if (tagCardPlaylistsButton == null) {
        break missingId;
      }

      id = R.id.tag_card_playlists_count_text_view;
      TextView tagCardPlaylistsCountTextView = (TextView) ViewBindings.findChildViewById(root, id);
      if (tagCardPlaylistsCountTextView == null) {
        break missingId;
      }

      id = R.id.tag_card_rename_button;
      Button tagCardRenameButton = (Button) ViewBindings.findChildViewById(root, id);
      if (tagCardRenameButton == null) {
        break missingId;
      }

      id = R.id.tag_card_title_text_view;
      TextView tagCardTitleTextView = (TextView) ViewBindings.findChildViewById(root, id);
      if (tagCardTitleTextView == null) {
        break missingId;
      }

      id = R.id.tag_card_user_notes_button;
      LinearLayout tagCardUserNotesButton = (LinearLayout) ViewBindings.findChildViewById(root, id);
      if (tagCardUserNotesButton == null) {
        break missingId;
      }

      id = R.id.tag_card_user_notes_count_text_view;
      TextView tagCardUserNotesCountTextView = (TextView) ViewBindings.findChildViewById(root, id);
      if (tagCardUserNotesCountTextView == null) {
        break missingId;
      }

      // The root cast assumes card_tag's top view is a LinearLayout.
      return new CardTagBinding((LinearLayout) root, tagCardBookmarksButton,
          tagCardBookmarksCountTextView, tagCardDeleteButton, tagCardExpandButton,
          expandedContent, tagCardHighlightsButton, tagCardHighlightsCountTextView,
          tagCardPlaylistsButton, tagCardPlaylistsCountTextView, tagCardRenameButton, tagCardTitleTextView,
          tagCardUserNotesButton, tagCardUserNotesCountTextView);
    }
    // Reached only through a break, with id naming the first view that was not found.
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    return null;
  }

}
