/*
 * Inflates dialog_edit_text with no parent and binds its LinearLayout root and the EditText found
 * under edit_text. A missing EditText is reported by resource name through ViewBindingErrors.fail.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class DialogEditTextBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final EditText editText;

  public DialogEditTextBinding(@NonNull LinearLayout rootView, @NonNull EditText editText) {
    this.rootView = rootView;
    this.editText = editText;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditTextBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no parent LayoutParams are generated for the root, so the caller decides
    // how and where the layout is shown.
    View root = inflater.inflate(R.layout.dialog_edit_text, null, false);
    int id;
    EditText view;
    missingId: {
      id = R.id.edit_text;
      view = (EditText) ViewBindings.findChildViewById(root, id);
      if (view == null) {
        break missingId;
      }
      EditText editText = view;

      return new DialogEditTextBinding((LinearLayout) root, editText);
    }
    ViewBindingErrors.fail(
        "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    return null;
  }

}
