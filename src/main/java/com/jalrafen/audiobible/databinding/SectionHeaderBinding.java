/*
 * Holds a title and a subtitle TextView for a section header, built directly from the two views
 * rather than by inflation.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class SectionHeaderBinding implements ViewBinding {
    public final TextView subtitleTextView;
    public final TextView titleTextView;

    public SectionHeaderBinding(TextView titleTextView, TextView subtitleTextView) {
        this.titleTextView = titleTextView;
        this.subtitleTextView = subtitleTextView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public final View getRoot() {
        // The title view doubles as the root, so getRoot hands back the same view as
        // titleTextView.
        return this.titleTextView;
    }
}
