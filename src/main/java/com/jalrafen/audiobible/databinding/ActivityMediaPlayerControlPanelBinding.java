/*
 * Binds an already inflated media player control panel: bind looks up the cast button, play and
 * subtitles buttons, seek bar and the title, current time and total time text views under the
 * given root, and keeps them all with the root cast to LinearLayout. It does not create the view
 * tree, so the caller owns inflation and attachment.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class ActivityMediaPlayerControlPanelBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final MediaRouteButton castButton;

  @NonNull
  public final TextView currentTimeText;

  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final ImageButton subtitlesButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView totalTimeText;

  public ActivityMediaPlayerControlPanelBinding(@NonNull LinearLayout rootView,
      @NonNull MediaRouteButton castButton, @NonNull TextView currentTimeText,
      @NonNull ImageButton playButton, @NonNull SeekBar seekBar,
      @NonNull ImageButton subtitlesButton, @NonNull TextView titleText,
      @NonNull TextView totalTimeText) {
    this.rootLayout = rootView;
    this.castButton = castButton;
    this.currentTimeText = currentTimeText;
    this.playButton = playButton;
    this.seekBar = seekBar;
    this.subtitlesButton = subtitlesButton;
    this.titleText = titleText;
    this.totalTimeText = totalTimeText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  /**
   * Checks the seven children in declaration order and stops at the first one absent, reporting
   * its resource name and returning null; rootView must be a LinearLayout, otherwise the cast
   * throws ClassCastException once the cast button is found.
   */
  public static ActivityMediaPlayerControlPanelBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      MediaRouteButton castButton = ViewBindings.findChildViewById(rootView, R.id.media_player_cast_button);
      if (castButton == null) {
        id = R.id.media_player_cast_button;
        break missingId;
      }

      // The cast sits after the first lookup, so a root missing the cast button is reported before
      // its type is ever checked.
      LinearLayout rootLayout = (LinearLayout) rootView;

      TextView currentTimeText = ViewBindings.findChildViewById(rootView, R.id.media_player_current_time_text_view);
      if (currentTimeText == null) {
        id = R.id.media_player_current_time_text_view;
        break missingId;
      }

      ImageButton playButton = ViewBindings.findChildViewById(rootView, R.id.media_player_play_button);
      if (playButton == null) {
        id = R.id.media_player_play_button;
        break missingId;
      }

      // For example, if both the seek bar and the title text view were missing, the error would
      // name the seek bar, since it is looked up earlier.
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, R.id.media_player_seek_bar);
      if (seekBar == null) {
        id = R.id.media_player_seek_bar;
        break missingId;
      }

      ImageButton subtitlesButton = ViewBindings.findChildViewById(rootView, R.id.media_player_subtitles_button);
      if (subtitlesButton == null) {
        id = R.id.media_player_subtitles_button;
        break missingId;
      }

      TextView titleText = ViewBindings.findChildViewById(rootView, R.id.media_player_title_text_view);
      if (titleText == null) {
        id = R.id.media_player_title_text_view;
        break missingId;
      }

      TextView totalTimeText = ViewBindings.findChildViewById(rootView, R.id.media_player_total_time_text_view);
      if (totalTimeText == null) {
        id = R.id.media_player_total_time_text_view;
        break missingId;
      }

      return new ActivityMediaPlayerControlPanelBinding(rootLayout, castButton, currentTimeText,
          playButton, seekBar, subtitlesButton, titleText, totalTimeText);
    }
    // Reached only through a break, so id always holds the id of the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    ViewBindingErrors.reportError("Missing required view with ID: ".concat(missingId));
    return null;
  }
}
