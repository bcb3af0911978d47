/*
 * Creates and holds the on-demand search screen's views: a text field, a progress bar and a result
 * list inside a LinearLayout. inflate builds the layout, adds it to a parent when asked, and hands
 * the root to bind. bind looks up the three children by id and either builds the binding or
 * reports the first missing id and returns null.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of fragment_on_demand_search.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class FragmentOnDemandSearchBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final EditText editText;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RecyclerView recyclerView;

    public FragmentOnDemandSearchBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull EditText editText,
            @NonNull ProgressBar progressBar,
            @NonNull RecyclerView recyclerView
    ) {
        this.rootLayout = rootLayout;
        this.editText = editText;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static FragmentOnDemandSearchBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The false attach flag makes inflate return the new layout itself, which bind casts to
        // LinearLayout. Any attaching is done afterwards with addView.
        View root = inflater.inflate(R.layout.fragment_on_demand_search, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static FragmentOnDemandSearchBinding bind(@NonNull View root) {
        int id;
        // Each failed lookup breaks out of this labelled block, and the return inside it runs only
        // when all three views are found.
        missingId: {
            id = R.id.edit_text;
            EditText editText = (EditText) ViewBindings.findChildViewById(root, id);
            if (editText == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(root, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.recycler_view;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(root, id);
            if (recyclerView == null) {
                break missingId;
            }

            return new FragmentOnDemandSearchBinding((LinearLayout) root, editText, progressBar, recyclerView);
        }
        // Lookups stop at the first gap. If edit_text is missing, the block is left before
        // progress_bar is searched, so the message names edit_text alone even when later views are
        // missing too.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
