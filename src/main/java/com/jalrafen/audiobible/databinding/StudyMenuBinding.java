/*
 * Binds the study menu's root LinearLayout and a single menu button; the constructor receives six
 * buttons, and getRoot returns the root passed to it.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

public final class StudyMenuBinding implements ViewBinding {
    /**
     * Set from the sixth button argument, not the first.
     */
    public final ImageButton menuButton;
    public final LinearLayout rootView;

    // Only the root and the last button are kept.
    public StudyMenuBinding(LinearLayout rootView, ImageButton notesButton, ImageButton photosButton, ImageButton searchButton, ImageButton settingsButton, ImageButton shareButton, ImageButton menuButton) {
        this.rootView = rootView;
        this.menuButton = menuButton;
    }

    @Override // androidx.viewbinding.ViewBinding
    public final View getRoot() {
        return this.rootView;
    }
}
