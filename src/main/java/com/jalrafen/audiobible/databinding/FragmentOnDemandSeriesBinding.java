/*
 * Creates and holds the views of the on-demand series screen: a title, description and rental
 * text, an image, a button container and a list, all under a LinearLayout. inflate builds the
 * layout detached, attaches it to the parent if requested, and passes the root to bind. bind
 * fetches the six children in a fixed order and builds the binding from them. When one is absent,
 * it reports that child's resource name and returns null.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.widget.FSImageView;
import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of fragment_on_demand_series.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class FragmentOnDemandSeriesBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final LinearLayout buttonsContainer;

    @NonNull
    public final TextView descriptionTextView;

    @NonNull
    public final FSImageView imageView;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final TextView rentalInfoTextView;

    @NonNull
    public final TextView titleTextView;

    /**
     * Stores the views exactly as passed. Three of the arguments are TextViews, so swapping two of
     * them compiles but binds the wrong text.
     */
    public FragmentOnDemandSeriesBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull LinearLayout buttonsContainer,
            @NonNull TextView descriptionTextView,
            @NonNull FSImageView imageView,
            @NonNull RecyclerView recyclerView,
            @NonNull TextView rentalInfoTextView,
            @NonNull TextView titleTextView
    ) {
        this.rootLayout = rootLayout;
        this.buttonsContainer = buttonsContainer;
        this.descriptionTextView = descriptionTextView;
        this.imageView = imageView;
        this.recyclerView = recyclerView;
        this.rentalInfoTextView = rentalInfoTextView;
        this.titleTextView = titleTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static FragmentOnDemandSeriesBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating with attach set to false returns the layout root itself, which bind later
        // casts to LinearLayout. The optional addView then attaches that same root.
        View root = inflater.inflate(R.layout.fragment_on_demand_series, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static FragmentOnDemandSeriesBinding bind(@NonNull View root) {
        // Tracks the id of the current lookup, so the error path can name whichever of the six
        // views broke the sequence.
        int id;
        missingId: {
            id = R.id.buttons_container;
            LinearLayout buttonsContainer = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (buttonsContainer == null) {
                break missingId;
            }

            id = R.id.description_text_view;
            TextView descriptionTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (descriptionTextView == null) {
                break missingId;
            }

            id = R.id.image_view;
            FSImageView imageView = (FSImageView) ViewBindings.findChildViewById(root, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.recycler_view;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(root, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.rental_info_text_view;
            TextView rentalInfoTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (rentalInfoTextView == null) {
                break missingId;
            }

            id = R.id.title_text_view;
            TextView titleTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (titleTextView == null) {
                break missingId;
            }

            // Reached only after all six lookups succeed. The root is cast to LinearLayout to
            // match the rootLayout field, and the children are passed in the constructor's
            // parameter order.
            return new FragmentOnDemandSeriesBinding((LinearLayout) root, buttonsContainer, descriptionTextView, imageView, recyclerView, rentalInfoTextView, titleTextView);
        }
        // For example, if image_view is absent, buttons_container and description_text_view were
        // found, but the sequence stops there. id holds R.id.image_view, so that name is reported.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
