/*
 * Binds on_demand_category_series_item: a ConstraintLayout root with required audio-only text,
 * image and purchase-status text views. The two-argument inflate expands the layout unattached and
 * resolves those three ids in turn. The first absent id is named through
 * ViewBindingErrors.reportMissingView, and null is returned. The three-argument form calls it and
 * adds the row to parent only after a binding exists, so a failed lookup leaves parent untouched.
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

public final class OnDemandCategorySeriesItemBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    public final TextView audioOnlyTextView;

    public final FSImageView imageView;

    public final TextView purchaseStatusTextView;

    public OnDemandCategorySeriesItemBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull TextView audioOnlyTextView,
            @NonNull FSImageView imageView,
            @NonNull TextView purchaseStatusTextView
    ) {
        this.rootLayout = rootLayout;
        this.audioOnlyTextView = audioOnlyTextView;
        this.imageView = imageView;
        this.purchaseStatusTextView = purchaseStatusTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    /**
     * As the two-argument form; with attachToParent the row is also added to parent.
     */
    public static OnDemandCategorySeriesItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        OnDemandCategorySeriesItemBinding binding = inflate(inflater, parent);
        // Only binding is null-checked, so parent must be non-null when attachToParent is true;
        // the Nullable on parent holds only when attachToParent is false.
        if (attachToParent && binding != null) {
            parent.addView(binding.rootLayout);
        }
        return binding;
    }

    public static OnDemandCategorySeriesItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent
    ) {
        View root = inflater.inflate(R.layout.on_demand_category_series_item, parent, false);

        int id;
        // One labeled block serves all three lookups, and each failed check breaks out with id
        // still set to its own id. For example, if audio_only_text_view and image_view exist but
        // purchase_status_text_view does not, id is purchase_status_text_view when the block
        // exits, and that name is reported.
        missingId: {
            id = R.id.audio_only_text_view;
            TextView audioOnlyTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (audioOnlyTextView == null) {
                break missingId;
            }

            id = R.id.image_view;
            FSImageView imageView = (FSImageView) ViewBindings.findChildViewById(root, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.purchase_status_text_view;
            TextView purchaseStatusTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (purchaseStatusTextView == null) {
                break missingId;
            }

            return new OnDemandCategorySeriesItemBinding((ConstraintLayout) root,
                    audioOnlyTextView, imageView, purchaseStatusTextView);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
