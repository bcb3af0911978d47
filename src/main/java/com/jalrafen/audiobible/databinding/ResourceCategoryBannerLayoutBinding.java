/*
 * Pairs the image and text of a resource-category banner under their root. Callers supply the
 * views; this class neither inflates nor searches for them.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of resource_category_banner_layout.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ResourceCategoryBannerLayoutBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final FSImageView imageView;

    @NonNull
    public final TextView textView;

    public ResourceCategoryBannerLayoutBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull FSImageView imageView,
            @NonNull TextView textView
    ) {
        this.rootLayout = rootLayout;
        this.imageView = imageView;
        this.textView = textView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
