/*
 * Holds one verse row of the TV Bible text: a verse-number text view and a verse text view under
 * the root LinearLayout. Callers build and pass the views; this class does no lookup.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Views of tv_bible_text_item.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class TvBibleTextItemBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView tvBibleVerseNumberTextView;

    @NonNull
    public final TextView tvBibleVerseTextView;

    /**
     * The number view comes before the verse view. Both are TextViews, so swapped arguments would
     * compile without warning.
     */
    public TvBibleTextItemBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull TextView tvBibleVerseNumberTextView,
            @NonNull TextView tvBibleVerseTextView
    ) {
        this.rootLayout = rootLayout;
        this.tvBibleVerseNumberTextView = tvBibleVerseNumberTextView;
        this.tvBibleVerseTextView = tvBibleVerseTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
