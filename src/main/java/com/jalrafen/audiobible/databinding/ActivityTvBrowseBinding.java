/*
 * Inflates the TV browse layout against a parent without attaching it, checks for a fragment
 * container, a wait overlay and a wait text view, and keeps the latter two with the root
 * RelativeLayout.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class ActivityTvBrowseBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final RelativeLayout waitOverlay;

  @NonNull
  public final TextView waitText;

  public ActivityTvBrowseBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout waitOverlay, @NonNull TextView waitText) {
    this.rootLayout = rootView;
    this.waitOverlay = waitOverlay;
    this.waitText = waitText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  /**
   * The parent only supplies layout params for the root, since attachToRoot is false; the caller
   * adds the returned root itself. Returns null if a required child is missing.
   */
  public static ActivityTvBrowseBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    View root = inflater.inflate(R.layout.activity_tv_browse, parent, false);
    int id;
    missingId: {
      // The container is checked for presence only and not stored, so callers reach it through the
      // root.
      if ((FrameLayout) ViewBindings.findChildViewById(root, R.id.fragment_container) == null) {
        id = R.id.fragment_container;
        break missingId;
      }

      RelativeLayout waitOverlay = ViewBindings.findChildViewById(root, R.id.tv_browse_wait_overlay);
      if (waitOverlay == null) {
        id = R.id.tv_browse_wait_overlay;
        break missingId;
      }

      TextView waitText = ViewBindings.findChildViewById(root, R.id.tv_browser_wait_text_view);
      if (waitText == null) {
        id = R.id.tv_browser_wait_text_view;
        break missingId;
      }

      return new ActivityTvBrowseBinding((RelativeLayout) root, waitOverlay, waitText);
    }
    // id holds the first missing id in lookup order; for instance with overlay and text both gone,
    // the overlay's name is reported.
    String missingId = root.getResources().getResourceName(id);
    ViewBindingErrors.reportError("Missing required view with ID: ".concat(missingId));
    return null;
  }
}
