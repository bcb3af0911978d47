/*
 * Keeps the expanded form of a playlist section row: the root ConstraintLayout, its title TextView
 * and a continue Button. Views found elsewhere go in through the constructor, and getRoot returns
 * the root for a parent to hold.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Views of card_playlist_section_expanded.xml, as its callers use them; getRoot returns the root ConstraintLayout.
 */
public final class CardPlaylistSectionExpandedBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final TextView title;

    @NonNull
    public final Button continueButton;

    /**
     * Only assigns the arguments to the final fields, so the views a binding refers to never
     * change after construction.
     */
    public CardPlaylistSectionExpandedBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull TextView title,
            @NonNull Button continueButton
    ) {
        this.rootLayout = rootLayout;
        this.title = title;
        this.continueButton = continueButton;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
