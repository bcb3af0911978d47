/*
 * Binds the special row layout: a LinearLayout root and two required Buttons. inflate builds the
 * row against an optional parent, attaches it only when attachToParent is true, and passes the
 * root to bind. bind looks up the popular button and then the recent button, and constructs the
 * binding only if both exist; otherwise the first absent one is reported by resource name.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of on_demand_special_row.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class OnDemandSpecialRowBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final Button specialPopularButton;

    @NonNull
    public final Button specialRecentButton;

    public OnDemandSpecialRowBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull Button specialPopularButton,
            @NonNull Button specialRecentButton
    ) {
        this.rootLayout = rootLayout;
        this.specialPopularButton = specialPopularButton;
        this.specialRecentButton = specialRecentButton;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static OnDemandSpecialRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot stays false so the parent only supplies layout params, and the attach
        // decision is left to attachToParent.
        View root = inflater.inflate(R.layout.on_demand_special_row, parent, false);
        // A true attachToParent requires a non-null parent, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static OnDemandSpecialRowBinding bind(@NonNull View root) {
        int id;
        missingId: {
            // Searched first, so if both buttons are absent, only special_popular_button is
            // reported.
            id = R.id.special_popular_button;
            // Both children are cast to Button; a view of another class with this ID throws
            // ClassCastException.
            Button specialPopularButton = (Button) ViewBindings.findChildViewById(root, id);
            if (specialPopularButton == null) {
                break missingId;
            }

            id = R.id.special_recent_button;
            Button specialRecentButton = (Button) ViewBindings.findChildViewById(root, id);
            if (specialRecentButton == null) {
                break missingId;
            }

            // Built once both buttons are found. The root cast requires a LinearLayout at the top
            // of the layout.
            return new OnDemandSpecialRowBinding((LinearLayout) root, specialPopularButton, specialRecentButton);
        }
        // Names the button whose lookup failed, using the id left by the step that broke out.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
