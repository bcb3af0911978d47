/*
 * Keeps the five views of a playlist sub-section row: the root ConstraintLayout, a completion
 * ImageView, subtitle and title TextViews, and a plain View used as the active indicator. The
 * caller finds these views and hands them to the constructor, and getRoot returns the root.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Views of card_playlist_section_sub.xml, as its callers use them; getRoot returns the root ConstraintLayout.
 */
public final class CardPlaylistSectionSubBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final ImageView completedCheckImage;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView title;

    /**
     * Typed only as View, so code that uses it can change generic properties such as visibility or
     * background but nothing specific to a widget.
     */
    @NonNull
    public final View activeIndicator;

    /**
     * Takes the views in a fixed order in which subtitle comes before title, so callers must match
     * that order when they pass two TextViews.
     */
    public CardPlaylistSectionSubBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull ImageView completedCheckImage,
            @NonNull TextView subtitle,
            @NonNull TextView title,
            @NonNull View activeIndicator
    ) {
        this.rootLayout = rootLayout;
        this.completedCheckImage = completedCheckImage;
        this.subtitle = subtitle;
        this.title = title;
        this.activeIndicator = activeIndicator;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
