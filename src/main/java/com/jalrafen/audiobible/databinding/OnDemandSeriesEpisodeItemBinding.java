/*
 * Binds the series episode item layout: a LinearLayout root with five required children, an
 * ImageView, an FSImageView and three TextViews. inflate builds the item against an optional
 * parent, attaches it only when asked, and hands the root to bind. bind looks up each child by ID
 * in a fixed order and returns a binding only when all are found. If a child is absent, its
 * resource name goes to reportMissingView and no binding is built.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
 * Views of on_demand_series_episode_item.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class OnDemandSeriesEpisodeItemBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    /**
     * Declared as an ImageView, so any ImageView subclass in the layout also satisfies the cast in
     * bind.
     */
    @NonNull
    public final ImageView captionsImageView;

    @NonNull
    public final TextView descriptionTextView;

    /**
     * Uses the same image_view ID as the featured row, but each binding searches only its own
     * root's children.
     */
    @NonNull
    public final FSImageView imageView;

    @NonNull
    public final TextView priceTextView;

    @NonNull
    public final TextView titleTextView;

    public OnDemandSeriesEpisodeItemBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull ImageView captionsImageView,
            @NonNull TextView descriptionTextView,
            @NonNull FSImageView imageView,
            @NonNull TextView priceTextView,
            @NonNull TextView titleTextView
    ) {
        this.rootLayout = rootLayout;
        this.captionsImageView = captionsImageView;
        this.descriptionTextView = descriptionTextView;
        this.imageView = imageView;
        this.priceTextView = priceTextView;
        this.titleTextView = titleTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static OnDemandSeriesEpisodeItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing parent with attachToRoot false gives the root layout params from parent without
        // adding it yet.
        View root = inflater.inflate(R.layout.on_demand_series_episode_item, parent, false);
        // parent must be non-null whenever attachToParent is true, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static OnDemandSeriesEpisodeItemBinding bind(@NonNull View root) {
        // Holds the ID being searched, so after a break it identifies the absent view.
        int id;
        missingId: {
            // Lookups run in field order; for example, with the captions image and the title both
            // absent, captions_image_view is the one reported.
            id = R.id.captions_image_view;
            ImageView captionsImageView = (ImageView) ViewBindings.findChildViewById(root, id);
            if (captionsImageView == null) {
                break missingId;
            }

            id = R.id.description_text_view;
            TextView descriptionTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (descriptionTextView == null) {
                break missingId;
            }

            id = R.id.image_view;
            // A view with this ID that is not an FSImageView throws ClassCastException rather than
            // counting as missing.
            FSImageView imageView = (FSImageView) ViewBindings.findChildViewById(root, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.price_text_view;
            TextView priceTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (priceTextView == null) {
                break missingId;
            }

            id = R.id.title_text_view;
            TextView titleTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (titleTextView == null) {
                break missingId;
            }

            // Reached only when all five children were found; the root must be a LinearLayout for
            // the cast.
            return new OnDemandSeriesEpisodeItemBinding((LinearLayout) root, captionsImageView, descriptionTextView, imageView, priceTextView, titleTextView);
        }
        // id still holds the failed step's ID, which is turned into a full resource name for the
        // message.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
