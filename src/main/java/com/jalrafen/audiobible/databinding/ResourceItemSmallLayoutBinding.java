/*
 * Inflates a compact resource item with only an image and a title, and binds the two. Control
 * passes from inflate to bind. bind returns null instead of a binding when either child is absent,
 * so inflate's callers get null too, possibly with the root already added to parent.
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
 * Views of resource_item_small_layout.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ResourceItemSmallLayoutBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final FSImageView resourceItemImageView;

    @NonNull
    public final TextView resourceItemTitleTextView;

    public ResourceItemSmallLayoutBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull FSImageView resourceItemImageView,
            @NonNull TextView resourceItemTitleTextView
    ) {
        this.rootLayout = rootLayout;
        this.resourceItemImageView = resourceItemImageView;
        this.resourceItemTitleTextView = resourceItemTitleTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static ResourceItemSmallLayoutBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // This layout uses the same child ids as the feature-item card (resource_item_image_view,
        // resource_item_title_text_view). The lookups search only under this root, so the two
        // layouts do not clash.
        View root = inflater.inflate(R.layout.resource_item_small_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static ResourceItemSmallLayoutBinding bind(@NonNull View root) {
        int id;
        // There are only two lookups. If the image is missing, the title is never searched for,
        // and the image id is the one reported.
        missingId: {
            id = R.id.resource_item_image_view;
            FSImageView resourceItemImageView = (FSImageView) ViewBindings.findChildViewById(root, id);
            if (resourceItemImageView == null) {
                break missingId;
            }

            id = R.id.resource_item_title_text_view;
            TextView resourceItemTitleTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (resourceItemTitleTextView == null) {
                break missingId;
            }

            // The root is cast to LinearLayout without a check, as the constructor's first
            // parameter type requires.
            return new ResourceItemSmallLayoutBinding((LinearLayout) root, resourceItemImageView, resourceItemTitleTextView);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
