/*
 * Inflates one resource-category row: a title, a More button and a RecyclerView of items. inflate
 * builds the tree against the optional parent, attaches it only on request, and passes the root to
 * bind. bind finds the three children in a fixed order and either wraps them or returns null.
 * Because attaching happens before bind, a null result can come back while the row has already
 * been added to parent.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of resource_category_layout.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ResourceCategoryLayoutBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final Button resourceCategoryMoreButton;

    @NonNull
    public final RecyclerView resourceCategoryRecyclerView;

    @NonNull
    public final TextView resourceCategoryTitleTextView;

    public ResourceCategoryLayoutBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull Button resourceCategoryMoreButton,
            @NonNull RecyclerView resourceCategoryRecyclerView,
            @NonNull TextView resourceCategoryTitleTextView
    ) {
        this.rootLayout = rootLayout;
        this.resourceCategoryMoreButton = resourceCategoryMoreButton;
        this.resourceCategoryRecyclerView = resourceCategoryRecyclerView;
        this.resourceCategoryTitleTextView = resourceCategoryTitleTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static ResourceCategoryLayoutBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The parent is passed so the root's layout_ attributes are resolved against it, but
        // attaching is left to the next step. Calling with attachToParent true and a null parent
        // throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.resource_category_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static ResourceCategoryLayoutBinding bind(@NonNull View root) {
        // The lookup order (more button, recycler view, title) decides which id gets reported. If
        // both the button and the title are missing, only the button's name appears.
        int id;
        missingId: {
            id = R.id.resource_category_more_button;
            Button resourceCategoryMoreButton = (Button) ViewBindings.findChildViewById(root, id);
            if (resourceCategoryMoreButton == null) {
                break missingId;
            }

            id = R.id.resource_category_recycler_view;
            RecyclerView resourceCategoryRecyclerView = (RecyclerView) ViewBindings.findChildViewById(root, id);
            if (resourceCategoryRecyclerView == null) {
                break missingId;
            }

            id = R.id.resource_category_title_text_view;
            TextView resourceCategoryTitleTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (resourceCategoryTitleTextView == null) {
                break missingId;
            }

            // Reached only when all three lookups succeed. The root must be a LinearLayout, or the
            // cast throws.
            return new ResourceCategoryLayoutBinding((LinearLayout) root, resourceCategoryMoreButton, resourceCategoryRecyclerView, resourceCategoryTitleTextView);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
