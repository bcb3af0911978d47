/*
 * Binds the compact layout of a dynamic menu item. inflate builds
 * R.layout.dynamic_menu_section_item_compact, and bind finds its FSImageView and resource-count
 * TextView under the root and passes them, with the root ConstraintLayout, to the constructor. If
 * a child is missing, bind reports its resource name through ViewBindingErrors and builds no
 * binding, and inflate passes that result on.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.widget.FSImageView;
import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of dynamic_menu_section_item_compact.xml, as its callers use them; getRoot returns the root ConstraintLayout.
 */
public final class DynamicMenuSectionItemCompactBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final FSImageView dynamicMenuItemImageView;

    @NonNull
    public final TextView dynamicMenuItemResourceCountTextView;

    public DynamicMenuSectionItemCompactBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull FSImageView dynamicMenuItemImageView,
            @NonNull TextView dynamicMenuItemResourceCountTextView
    ) {
        this.rootLayout = rootLayout;
        this.dynamicMenuItemImageView = dynamicMenuItemImageView;
        this.dynamicMenuItemResourceCountTextView = dynamicMenuItemResourceCountTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static DynamicMenuSectionItemCompactBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The parent is passed only for layout attributes. attachToRoot false makes the call
        // return the item root, which bind requires.
        View root = inflater.inflate(R.layout.dynamic_menu_section_item_compact, parent, false);
        // Needs a non-null parent when attachToParent is true, because parent.addView is called
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static DynamicMenuSectionItemCompactBinding bind(@NonNull View root) {
        int id;
        // Setting id before each lookup means that after a break it names the child that failed.
        // For example, a missing image view leaves id at R.id.dynamic_menu_item_image_view, and
        // the count text view is never searched.
        missingId: {
            id = R.id.dynamic_menu_item_image_view;
            FSImageView dynamicMenuItemImageView = (FSImageView) ViewBindings.findChildViewById(root, id);
            if (dynamicMenuItemImageView == null) {
                break missingId;
            }

            id = R.id.dynamic_menu_item_resource_count_text_view;
            TextView dynamicMenuItemResourceCountTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (dynamicMenuItemResourceCountTextView == null) {
                break missingId;
            }

            // Casting the root requires the layout's root element to be a ConstraintLayout. Any
            // other type throws ClassCastException.
            return new DynamicMenuSectionItemCompactBinding((ConstraintLayout) root, dynamicMenuItemImageView, dynamicMenuItemResourceCountTextView);
        }
        // Turns the failed integer ID into its full package:type/entry name so the report says
        // which child was not found.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
