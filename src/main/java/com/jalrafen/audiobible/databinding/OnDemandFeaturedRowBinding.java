/*
 * Binds the featured row layout: a LinearLayout root and five required children, among them a
 * plain View, two Buttons and an FSImageView. inflate builds the row against an optional parent,
 * attaches it only on request, and hands the root to bind. bind finds each child by ID in a fixed
 * order and constructs the binding only when all five are present. The first absent child stops
 * the search and is reported by its resource name.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.widget.FSImageView;
import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of on_demand_featured_row.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class OnDemandFeaturedRowBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    /**
     * Typed as a plain View, so whatever class the layout gives this ID satisfies the binding.
     */
    @NonNull
    public final View featuredBottomSpacer;

    @NonNull
    public final TextView featuredPaidHeader;

    @NonNull
    public final Button featuredPopularButton;

    @NonNull
    public final Button featuredRecentButton;

    /**
     * Held as an FSImageView, so the layout must declare that class for this ID.
     */
    @NonNull
    public final FSImageView imageView;

    public OnDemandFeaturedRowBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull View featuredBottomSpacer,
            @NonNull TextView featuredPaidHeader,
            @NonNull Button featuredPopularButton,
            @NonNull Button featuredRecentButton,
            @NonNull FSImageView imageView
    ) {
        this.rootLayout = rootLayout;
        this.featuredBottomSpacer = featuredBottomSpacer;
        this.featuredPaidHeader = featuredPaidHeader;
        this.featuredPopularButton = featuredPopularButton;
        this.featuredRecentButton = featuredRecentButton;
        this.imageView = imageView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static OnDemandFeaturedRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is false so the parent only shapes the root's layout params; adding the
        // view waits for the check below.
        View root = inflater.inflate(R.layout.on_demand_featured_row, parent, false);
        // addView runs on parent, so a true attachToParent needs a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static OnDemandFeaturedRowBinding bind(@NonNull View root) {
        int id;
        missingId: {
            // Lookups follow field order, so if the spacer and the header are both absent, the
            // spacer's ID is the one reported.
            id = R.id.featured_bottom_spacer;
            // No cast here, so this step fails only when the ID is absent, never on a mismatched
            // class.
            View featuredBottomSpacer = ViewBindings.findChildViewById(root, id);
            if (featuredBottomSpacer == null) {
                break missingId;
            }

            id = R.id.featured_paid_header;
            TextView featuredPaidHeader = (TextView) ViewBindings.findChildViewById(root, id);
            if (featuredPaidHeader == null) {
                break missingId;
            }

            id = R.id.featured_popular_button;
            Button featuredPopularButton = (Button) ViewBindings.findChildViewById(root, id);
            if (featuredPopularButton == null) {
                break missingId;
            }

            id = R.id.featured_recent_button;
            Button featuredRecentButton = (Button) ViewBindings.findChildViewById(root, id);
            if (featuredRecentButton == null) {
                break missingId;
            }

            id = R.id.image_view;
            // A view with this ID that is not an FSImageView throws ClassCastException here
            // instead of being reported as missing.
            FSImageView imageView = (FSImageView) ViewBindings.findChildViewById(root, id);
            if (imageView == null) {
                break missingId;
            }

            // All five found. The root must be a LinearLayout for this cast to succeed.
            return new OnDemandFeaturedRowBinding((LinearLayout) root, featuredBottomSpacer, featuredPaidHeader, featuredPopularButton, featuredRecentButton, imageView);
        }
        // Resolves the ID left by the failed step into a name for the message handed to
        // reportMissingView.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
