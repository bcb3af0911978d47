/*
 * Binds the on_demand_ad_row layout, a ConstraintLayout root holding one required FSImageView.
 * inflate expands the layout, attaches it to parent when asked, then looks up the image. Without
 * the image the error goes to ViewBindingErrors.reportMissingView and null is returned; otherwise
 * the root is cast and the binding built.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.widget.FSImageView;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class OnDemandAdRowBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    public final FSImageView imageView;

    public OnDemandAdRowBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull FSImageView imageView
    ) {
        this.rootLayout = rootLayout;
        this.imageView = imageView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    /**
     * Binds the single required image view; a missing one is reported by resource name, and null
     * is returned.
     */
    public static OnDemandAdRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        View root = inflater.inflate(R.layout.on_demand_ad_row, parent, false);
        // Here attachment comes before the lookup, so the root is added to parent even when the
        // image turns out absent and null is returned. parent must be non-null whenever
        // attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }

        int id = R.id.image_view;
        FSImageView imageView = (FSImageView) ViewBindings.findChildViewById(root, id);
        if (imageView != null) {
            return new OnDemandAdRowBinding((ConstraintLayout) root, imageView);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
