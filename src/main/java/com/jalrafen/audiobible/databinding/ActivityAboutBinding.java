/*
 * Pairs a root LinearLayout with a ListView; it has no inflate or bind method, so callers must
 * look up both views and pass them to the constructor, and getRoot hands back the layout.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final ListView listView;

  public ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull ListView listView) {
    this.rootLayout = rootView;
    this.listView = listView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }
}
