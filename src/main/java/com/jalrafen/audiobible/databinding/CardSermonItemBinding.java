/*
 * Keeps the seven views of a sermon card: the root CardView, date, title and description
 * TextViews, and view, download and delete Buttons. The caller supplies the views through the
 * constructor, and getRoot returns the root.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

/**
 * Views of card_sermon_item.xml, as its callers use them; getRoot returns the root CardView.
 */
public final class CardSermonItemBinding implements ViewBinding {
    @NonNull
    public final CardView rootLayout;

    @NonNull
    public final TextView date;

    @NonNull
    public final Button deleteButton;

    @NonNull
    public final TextView description;

    @NonNull
    public final Button downloadButton;

    @NonNull
    public final TextView title;

    @NonNull
    public final Button viewButton;

    /**
     * Three Buttons and three TextViews appear in alphabetical name order. Swapping two of the
     * same type compiles without error, so callers must match arguments by name.
     */
    public CardSermonItemBinding(
            @NonNull CardView rootLayout,
            @NonNull TextView date,
            @NonNull Button deleteButton,
            @NonNull TextView description,
            @NonNull Button downloadButton,
            @NonNull TextView title,
            @NonNull Button viewButton
    ) {
        this.rootLayout = rootLayout;
        this.date = date;
        this.deleteButton = deleteButton;
        this.description = description;
        this.downloadButton = downloadButton;
        this.title = title;
        this.viewButton = viewButton;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
