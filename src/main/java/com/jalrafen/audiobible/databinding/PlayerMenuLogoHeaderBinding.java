/*
 * Holds the ConstraintLayout root of a player menu logo header and its text view, both passed to
 * the public constructor and kept in final fields; getRoot returns the root.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class PlayerMenuLogoHeaderBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    public final TextView playerMenuLogoHeaderTextView;

    public PlayerMenuLogoHeaderBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull TextView playerMenuLogoHeaderTextView
    ) {
        this.rootLayout = rootLayout;
        this.playerMenuLogoHeaderTextView = playerMenuLogoHeaderTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
