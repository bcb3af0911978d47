/*
 * Binds the loading_dialog layout, a ConstraintLayout holding a message, a progress bar and a
 * title, all required. inflate expands the layout with no parent, then resolves the message,
 * progress bar and title in that order. The first miss is reported through
 * ViewBindingErrors.reportMissingView, and null is returned. The constructor also sets rootView to
 * the same layout, so getRoot, rootLayout and rootView all give one view.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class LoadingDialogBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    /** The same view as rootLayout, under the name the login screens use. */
    @NonNull
    public final ConstraintLayout rootView;

    public final TextView messageView;

    public final ProgressBar progressBar;

    public final TextView titleView;

    public LoadingDialogBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull TextView messageView,
            @NonNull ProgressBar progressBar,
            @NonNull TextView titleView
    ) {
        this.rootLayout = rootLayout;
        this.rootView = rootLayout;
        this.messageView = messageView;
        this.progressBar = progressBar;
        this.titleView = titleView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static LoadingDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root's layout_ attributes have nothing to build LayoutParams
        // from and are dropped, so whatever view later holds this root decides its size.
        View root = inflater.inflate(R.layout.loading_dialog, null, false);

        int id;
        // id tracks the lookup in progress, so the error names whichever of message, progress bar
        // or title failed first; the root is cast only once all three are found.
        missingId: {
            id = R.id.loading_dialog_message;
            TextView messageView = (TextView) ViewBindings.findChildViewById(root, id);
            if (messageView == null) {
                break missingId;
            }

            id = R.id.loading_dialog_progress_bar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(root, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.loading_dialog_title;
            TextView titleView = (TextView) ViewBindings.findChildViewById(root, id);
            if (titleView == null) {
                break missingId;
            }

            return new LoadingDialogBinding((ConstraintLayout) root, messageView, progressBar,
                    titleView);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
