/*
 * Creates a binding from a LayoutInflater. inflate builds the layout tree and passes its root to
 * the private bind. bind finds the Button and the FixedWebView below that root, then builds the
 * binding through the constructor. If either child is absent, bind stops at the first missing one
 * and goes to the error report. Because bind is private, inflate is the only way in from outside.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.view.FixedWebView;
import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of activity_whats_new.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ActivityWhatsNewBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final Button doneButton;

    @NonNull
    public final FixedWebView webview;

    public ActivityWhatsNewBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull Button doneButton,
            @NonNull FixedWebView webview
    ) {
        this.rootLayout = rootLayout;
        this.doneButton = doneButton;
        this.webview = webview;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    /**
     * With a null parent, the root's own layout_ attributes are not turned into LayoutParams, and
     * the view is not attached anywhere, so the caller must attach it.
     */
    public static ActivityWhatsNewBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_whats_new, null, false));
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static ActivityWhatsNewBinding bind(@NonNull View root) {
        // Holds the id last tried, so the report after a break names the absent child. If
        // done_button exists but webview does not, it names webview.
        int id;
        missingId: {
            id = R.id.done_button;
            Button doneButton = (Button) ViewBindings.findChildViewById(root, id);
            if (doneButton == null) {
                break missingId;
            }

            id = R.id.webview;
            FixedWebView webview = (FixedWebView) ViewBindings.findChildViewById(root, id);
            if (webview == null) {
                break missingId;
            }

            return new ActivityWhatsNewBinding((LinearLayout) root, doneButton, webview);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
