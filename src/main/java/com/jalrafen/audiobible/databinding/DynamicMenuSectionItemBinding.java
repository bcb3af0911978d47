/*
 * Satisfies ViewBinding with no stored views; getRoot returns null and nothing inflates it.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public final class DynamicMenuSectionItemBinding implements ViewBinding {
  @Override
  public final View getRoot() {
    return null;
  }

}
