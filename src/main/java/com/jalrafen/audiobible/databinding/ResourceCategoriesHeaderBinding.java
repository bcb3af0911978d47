/*
 * Holds the featured-resource block: an image, four text views (title, author, description, price)
 * and two buttons (details, action). No lookup happens here; the constructor only stores
 * references. Callers must therefore pass views that belong under the given root.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of resource_categories_header.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ResourceCategoriesHeaderBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final Button featuredResourceActionButton;

    @NonNull
    public final TextView featuredResourceAuthorTextView;

    @NonNull
    public final TextView featuredResourceDescriptionTextView;

    @NonNull
    public final Button featuredResourceDetailsButton;

    @NonNull
    public final FSImageView featuredResourceImageView;

    /**
     * Named PriceView, unlike the other text fields, but it is still a TextView.
     */
    @NonNull
    public final TextView featuredResourcePriceView;

    @NonNull
    public final TextView featuredResourceTitleTextView;

    /**
     * The parameters are in alphabetical name order rather than layout order, and several share a
     * type (two Buttons, four TextViews). The compiler cannot catch two TextViews passed in
     * swapped positions, so pass them by matching names: author, description, price, title.
     */
    public ResourceCategoriesHeaderBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull Button featuredResourceActionButton,
            @NonNull TextView featuredResourceAuthorTextView,
            @NonNull TextView featuredResourceDescriptionTextView,
            @NonNull Button featuredResourceDetailsButton,
            @NonNull FSImageView featuredResourceImageView,
            @NonNull TextView featuredResourcePriceView,
            @NonNull TextView featuredResourceTitleTextView
    ) {
        this.rootLayout = rootLayout;
        this.featuredResourceActionButton = featuredResourceActionButton;
        this.featuredResourceAuthorTextView = featuredResourceAuthorTextView;
        this.featuredResourceDescriptionTextView = featuredResourceDescriptionTextView;
        this.featuredResourceDetailsButton = featuredResourceDetailsButton;
        this.featuredResourceImageView = featuredResourceImageView;
        this.featuredResourcePriceView = featuredResourcePriceView;
        this.featuredResourceTitleTextView = featuredResourceTitleTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
