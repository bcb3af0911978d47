/*
 * Creates the settings binding by inflating and then delegating to bind, which casts the root and
 * looks up the fragment container with plain findViewById and no missing-view report.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.dortefen.lcmbible.R;

/**
 * Views of activity_settings.xml: the toolbar layout of the settings screens with the container of
 * their preference fragment.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final FrameLayout settingsFragmentContainer;

  public ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout settingsFragmentContainer) {
    this.rootView = rootView;
    this.settingsFragmentContainer = settingsFragmentContainer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attaching.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView lets the parent supply layout params while
    // attachment stays under this method's control; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The root must be a LinearLayout and the container a FrameLayout, else the casts throw
    // ClassCastException.
    return new ActivitySettingsBinding((LinearLayout) rootView,
        (FrameLayout) rootView.findViewById(R.id.settings_fragment_container));
  }
}
