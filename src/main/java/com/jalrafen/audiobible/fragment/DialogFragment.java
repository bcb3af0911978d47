/*
 * Sizes the dialog window to fixed width and height dimension resources each time the fragment
 * starts.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.Window;

import org.dortefen.lcmbible.R;

public class DialogFragment extends androidx.fragment.app.DialogFragment {
    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Resources resources = getResources();
            Window w = dialog.getWindow();
            if (w != null) {
                w.setLayout(resources.getDimensionPixelSize(R.dimen.fragment_dialog_width), resources.getDimensionPixelSize(R.dimen.fragment_dialog_height));
            }
        }
    }
}
