/*
 * Binds the list_item layout: a ConstraintLayout root with a focus indicator view, an image and a
 * text view, all required. The two-argument inflate expands the layout unattached and looks up the
 * children in order. On the first miss it jumps to one error path, which reports the resource name
 * through ViewBindingErrors.reportMissingView and returns null. The three-argument inflate wraps
 * it and attaches the root when asked.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class ListItemBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    public final View focusIndicatorView;

    public final ImageView imageView;

    public final TextView textView;

    public ListItemBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull View focusIndicatorView,
            @NonNull ImageView imageView,
            @NonNull TextView textView
    ) {
        this.rootLayout = rootLayout;
        this.focusIndicatorView = focusIndicatorView;
        this.imageView = imageView;
        this.textView = textView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static ListItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent
    ) {
        View root = inflater.inflate(R.layout.list_item, parent, false);
        int id;
        // Lookups run in the order focus indicator, image, text. id is reassigned before each one,
        // so after a break it holds the failed id; for example, if only list_item_text_view is
        // absent, the message names that id.
        missingId: {
            id = R.id.list_item_focus_indicator_view;
            View focusIndicatorView = ViewBindings.findChildViewById(root, id);
            if (focusIndicatorView == null) {
                break missingId;
            }

            id = R.id.list_item_image_view;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(root, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.list_item_text_view;
            TextView textView = (TextView) ViewBindings.findChildViewById(root, id);
            if (textView == null) {
                break missingId;
            }

            return new ListItemBinding((ConstraintLayout) root, focusIndicatorView, imageView,
                    textView);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }

  /** Three-argument form of the generated bindings; attachToParent adds the root to parent. */
  @NonNull
  public static ListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    ListItemBinding binding = inflate(inflater, parent);
    if (attachToParent && parent != null) {
      // Reading binding.getRoot() requires the two-argument form to have returned a binding, so
      // this path holds only when all three views were found.
      parent.addView(binding.getRoot());
    }
    return binding;
  }
}
