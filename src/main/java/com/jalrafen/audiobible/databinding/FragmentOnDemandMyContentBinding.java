/*
 * Creates and holds the views of the on-demand content screen: a list, a progress bar and a
 * no-purchases message inside a FrameLayout. inflate builds the layout, optionally adds it to a
 * parent, and then passes the root to bind. bind finds the three children by id and constructs the
 * binding from them. If a child is absent, bind reports that child's resource name and the caller
 * gets null instead of a binding.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of fragment_on_demand_my_content.xml, as its callers use them; getRoot returns the root FrameLayout.
 */
public final class FragmentOnDemandMyContentBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootLayout;

    @NonNull
    public final TextView noPurchasesTextView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RecyclerView recyclerView;

    public FragmentOnDemandMyContentBinding(
            @NonNull FrameLayout rootLayout,
            @NonNull TextView noPurchasesTextView,
            @NonNull ProgressBar progressBar,
            @NonNull RecyclerView recyclerView
    ) {
        this.rootLayout = rootLayout;
        this.noPurchasesTextView = noPurchasesTextView;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    /**
     * Inflates with attachToRoot forced to false and adds the view by hand afterwards. When
     * attaching, LayoutInflater returns the parent rather than the new layout, so this order makes
     * bind always receive the layout's own root.
     */
    public static FragmentOnDemandMyContentBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        View root = inflater.inflate(R.layout.fragment_on_demand_my_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static FragmentOnDemandMyContentBinding bind(@NonNull View root) {
        // Set to each id just before its lookup, so after a break it still names the view that was
        // not found.
        int id;
        missingId: {
            id = R.id.no_purchases_text_view;
            TextView noPurchasesTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (noPurchasesTextView == null) {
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

            return new FragmentOnDemandMyContentBinding((FrameLayout) root, noPurchasesTextView, progressBar, recyclerView);
        }
        // Reached only through a break. For example, if progress_bar is absent, id still equals
        // R.id.progress_bar, and that full resource name is placed in the message.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
