/*
 * Inflates a featured-resource card and exposes its image view and its type, title and price text
 * views as fields. inflate creates the view tree and may add it to a parent, then bind searches
 * the root for each child by id. If any child is absent, no binding is built and inflate itself
 * returns null. The four child lookups must all succeed before the constructor runs.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.widget.FSImageView;
import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of resource_feature_item_layout.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ResourceFeatureItemLayoutBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final FSImageView resourceItemImageView;

    @NonNull
    public final TextView resourceItemPriceTextView;

    @NonNull
    public final TextView resourceItemTitleTextView;

    @NonNull
    public final TextView resourceItemTypeTextView;

    public ResourceFeatureItemLayoutBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull FSImageView resourceItemImageView,
            @NonNull TextView resourceItemPriceTextView,
            @NonNull TextView resourceItemTitleTextView,
            @NonNull TextView resourceItemTypeTextView
    ) {
        this.rootLayout = rootLayout;
        this.resourceItemImageView = resourceItemImageView;
        this.resourceItemPriceTextView = resourceItemPriceTextView;
        this.resourceItemTitleTextView = resourceItemTitleTextView;
        this.resourceItemTypeTextView = resourceItemTypeTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static ResourceFeatureItemLayoutBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The layout is inflated against parent without attaching, and addView runs only when
        // asked. This gives the same attached result as letting the inflater attach, but the root
        // here is always the card itself, never the parent the inflater would otherwise return.
        View root = inflater.inflate(R.layout.resource_feature_item_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static ResourceFeatureItemLayoutBinding bind(@NonNull View root) {
        // The int lives outside the labelled block so that, after break missingId, it still names
        // the lookup that failed. It is overwritten before each search, so only the last id tried
        // survives.
        int id;
        missingId: {
            id = R.id.resource_item_image_view;
            FSImageView resourceItemImageView = (FSImageView) ViewBindings.findChildViewById(root, id);
            if (resourceItemImageView == null) {
                break missingId;
            }

            id = R.id.resource_item_price_text_view;
            TextView resourceItemPriceTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (resourceItemPriceTextView == null) {
                break missingId;
            }

            id = R.id.resource_item_title_text_view;
            TextView resourceItemTitleTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (resourceItemTitleTextView == null) {
                break missingId;
            }

            // The type text is checked last. A layout missing only this view still fails after
            // three successful lookups, and the report names resource_item_type_text_view.
            id = R.id.resource_item_type_text_view;
            TextView resourceItemTypeTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (resourceItemTypeTextView == null) {
                break missingId;
            }

            // Arguments are in alphabetical order (image, price, title, type), matching the
            // constructor. Swapping any of the three TextViews would still compile.
            return new ResourceFeatureItemLayoutBinding((LinearLayout) root, resourceItemImageView, resourceItemPriceTextView, resourceItemTitleTextView, resourceItemTypeTextView);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
