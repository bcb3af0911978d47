/*
 * Binds the live category row layout: a LinearLayout root holding a RecyclerView and a TextView.
 * inflate builds the row against an optional parent, attaches it only when attachToParent is true,
 * and hands the root to bind. bind searches for the two children in order and builds the binding
 * only if both exist, otherwise reporting the first absent one by resource name.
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

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of on_demand_category_live_row.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class OnDemandCategoryLiveRowBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final TextView textView;

    public OnDemandCategoryLiveRowBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull RecyclerView recyclerView,
            @NonNull TextView textView
    ) {
        this.rootLayout = rootLayout;
        this.recyclerView = recyclerView;
        this.textView = textView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static OnDemandCategoryLiveRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot stays false so the parent only supplies layout params. Adding the view is
        // left to the check below.
        View root = inflater.inflate(R.layout.on_demand_category_live_row, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static OnDemandCategoryLiveRowBinding bind(@NonNull View root) {
        int id;
        missingId: {
            // Searched first, so if both children are absent, only recycler_view is named in the
            // report.
            id = R.id.recycler_view;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(root, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.text_view;
            TextView textView = (TextView) ViewBindings.findChildViewById(root, id);
            if (textView == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so the layout's top element must be one or this
            // throws ClassCastException.
            return new OnDemandCategoryLiveRowBinding((LinearLayout) root, recyclerView, textView);
        }
        // id still holds the ID whose lookup came back null, and getResourceName turns it into the
        // text of the message.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
