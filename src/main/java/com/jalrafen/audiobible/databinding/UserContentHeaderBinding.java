/*
 * Binds an already-inflated user-content header and exposes its email text and two action buttons.
 * It has no inflate method: callers inflate or receive the header view themselves and pass it to
 * the public bind. bind searches for the three children in order and returns either a binding or
 * null.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of user_content_header.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class UserContentHeaderBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView userContentEmailTextView;

    @NonNull
    public final Button userContentPrimaryActionButton;

    @NonNull
    public final Button userContentSecondaryActionButton;

    public UserContentHeaderBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull TextView userContentEmailTextView,
            @NonNull Button userContentPrimaryActionButton,
            @NonNull Button userContentSecondaryActionButton
    ) {
        this.rootLayout = rootLayout;
        this.userContentEmailTextView = userContentEmailTextView;
        this.userContentPrimaryActionButton = userContentPrimaryActionButton;
        this.userContentSecondaryActionButton = userContentSecondaryActionButton;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    public static UserContentHeaderBinding bind(@NonNull View root) {
        // id stays set to the last id tried, so after the break it names the failing child. For
        // example, if the email is present but the primary button is absent, the report names
        // user_content_primary_action_button and the secondary button is never searched for.
        int id;
        missingId: {
            id = R.id.user_content_email_text_view;
            TextView userContentEmailTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (userContentEmailTextView == null) {
                break missingId;
            }

            id = R.id.user_content_primary_action_button;
            Button userContentPrimaryActionButton = (Button) ViewBindings.findChildViewById(root, id);
            if (userContentPrimaryActionButton == null) {
                break missingId;
            }

            id = R.id.user_content_secondary_action_button;
            Button userContentSecondaryActionButton = (Button) ViewBindings.findChildViewById(root, id);
            if (userContentSecondaryActionButton == null) {
                break missingId;
            }

            // The view passed in must itself be the header's LinearLayout, not a parent that
            // contains it; any other root type fails this cast.
            return new UserContentHeaderBinding((LinearLayout) root, userContentEmailTextView, userContentPrimaryActionButton, userContentSecondaryActionButton);
        }
        // getResourceName returns the full package:type/name form, so the report identifies the
        // exact id resource.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
