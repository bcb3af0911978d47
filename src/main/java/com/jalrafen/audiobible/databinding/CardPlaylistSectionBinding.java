/*
 * Keeps the three views of a playlist section row: the root ConstraintLayout, a completion
 * CheckBox and a title TextView. The caller finds these views and passes them to the constructor,
 * and getRoot hands back the root so it can be placed in a parent.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Views of card_playlist_section.xml, as its callers use them; getRoot returns the root ConstraintLayout.
 */
public final class CardPlaylistSectionBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final CheckBox completedCheckBox;

    @NonNull
    public final TextView title;

    /**
     * Stores the given views as they are and does no lookup or check of its own, so the caller
     * must pass views taken from one inflated layout.
     */
    public CardPlaylistSectionBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull CheckBox completedCheckBox,
            @NonNull TextView title
    ) {
        this.rootLayout = rootLayout;
        this.completedCheckBox = completedCheckBox;
        this.title = title;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
