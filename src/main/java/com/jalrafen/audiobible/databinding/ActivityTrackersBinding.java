/*
 * Implements ViewBinding without any view references; getRoot gives back null.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public final class ActivityTrackersBinding implements ViewBinding {
  @Override
  public View getRoot() {
    return null;
  }
}
