/*
 * Holds the views of one list item card in final fields under a root CardView: an FSImageView and
 * three TextViews. The constructor stores them as given and does no lookup, so whoever inflated
 * the card must pass in each view.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of card_items_list_item.xml, as its callers use them; getRoot returns the root CardView.
 */
public final class CardItemsListItemBinding implements ViewBinding {
    @NonNull
    public final CardView rootLayout;

    @NonNull
    public final TextView descriptionTextView;

    @NonNull
    public final FSImageView imageView;

    @NonNull
    public final TextView pubDateTextView;

    @NonNull
    public final TextView titleTextView;

    public CardItemsListItemBinding(
            @NonNull CardView rootLayout,
            @NonNull TextView descriptionTextView,
            @NonNull FSImageView imageView,
            @NonNull TextView pubDateTextView,
            @NonNull TextView titleTextView
    ) {
        this.rootLayout = rootLayout;
        this.descriptionTextView = descriptionTextView;
        this.imageView = imageView;
        this.pubDateTextView = pubDateTextView;
        this.titleTextView = titleTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
