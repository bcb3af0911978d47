/*
 * Keeps the ten views of a resource card: the root CardView, a highlight View, action and details
 * Buttons, a delete ImageButton, an FSImageView, and TextViews for the title, author, description
 * and price. The caller passes found views to the constructor, and getRoot returns the root
 * CardView.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of card_resource_item.xml, as its callers use them; getRoot returns the root CardView.
 */
public final class CardResourceItemBinding implements ViewBinding {
    @NonNull
    public final CardView rootLayout;

    /**
     * Typed only as View, so callers can set only generic properties on it, such as visibility or
     * background.
     */
    @NonNull
    public final View itemHighlightIndicator;

    @NonNull
    public final Button resourceCardActionButton;

    @NonNull
    public final TextView resourceCardAuthorTextView;

    @NonNull
    public final ImageButton resourceCardDeleteButton;

    @NonNull
    public final TextView resourceCardDescriptionTextView;

    @NonNull
    public final Button resourceCardDetailsButton;

    /**
     * Declared with the app's own FSImageView type, so callers reach it without a cast.
     */
    @NonNull
    public final FSImageView resourceCardImageView;

    @NonNull
    public final TextView resourceCardPriceView;

    @NonNull
    public final TextView resourceCardTitleTextView;

    /**
     * Parameters follow alphabetical name order after the root and not screen order, so callers
     * must match each argument to its name. Two Buttons and four TextViews sit side by side in
     * this list, and the compiler does not catch a swap between them.
     */
    public CardResourceItemBinding(
            @NonNull CardView rootLayout,
            @NonNull View itemHighlightIndicator,
            @NonNull Button resourceCardActionButton,
            @NonNull TextView resourceCardAuthorTextView,
            @NonNull ImageButton resourceCardDeleteButton,
            @NonNull TextView resourceCardDescriptionTextView,
            @NonNull Button resourceCardDetailsButton,
            @NonNull FSImageView resourceCardImageView,
            @NonNull TextView resourceCardPriceView,
            @NonNull TextView resourceCardTitleTextView
    ) {
        this.rootLayout = rootLayout;
        this.itemHighlightIndicator = itemHighlightIndicator;
        this.resourceCardActionButton = resourceCardActionButton;
        this.resourceCardAuthorTextView = resourceCardAuthorTextView;
        this.resourceCardDeleteButton = resourceCardDeleteButton;
        this.resourceCardDescriptionTextView = resourceCardDescriptionTextView;
        this.resourceCardDetailsButton = resourceCardDetailsButton;
        this.resourceCardImageView = resourceCardImageView;
        this.resourceCardPriceView = resourceCardPriceView;
        this.resourceCardTitleTextView = resourceCardTitleTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
