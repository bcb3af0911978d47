/*
 * Holds the views of the large category card in final fields under a root AspectRatioCardView: an
 * FSImageView and a TextView. The constructor stores them as given, and nothing here looks up or
 * inflates views.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.AspectRatioCardView;
import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of card_items_list_category_large.xml, as its callers use them; getRoot returns the root AspectRatioCardView.
 */
public final class CardItemsListCategoryLargeBinding implements ViewBinding {
    /**
     * Typed as AspectRatioCardView rather than a plain CardView, so callers reach it with its own
     * type and need no cast.
     */
    @NonNull
    public final AspectRatioCardView rootLayout;

    @NonNull
    public final FSImageView image;

    @NonNull
    public final TextView textView;

    public CardItemsListCategoryLargeBinding(
            @NonNull AspectRatioCardView rootLayout,
            @NonNull FSImageView image,
            @NonNull TextView textView
    ) {
        this.rootLayout = rootLayout;
        this.image = image;
        this.textView = textView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
