/*
 * Binds the search screen's views, which sit under a LinearLayout: an input field, a no-results
 * message and its container, a result list and a scope tab strip. There is no inflate method here,
 * so a caller inflates the layout itself and passes the root to the public bind. bind finds the
 * five children in a fixed order and builds the binding, or reports the first missing id and
 * returns null.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.tabs.TabLayout;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of fragment_search.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class FragmentSearchBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final EditText searchInputEditText;

    @NonNull
    public final TextView searchNoResultsMessageTextView;

    @NonNull
    public final LinearLayout searchNoResultsTextContainer;

    @NonNull
    public final RecyclerView searchRecyclerView;

    @NonNull
    public final TabLayout searchScopeTabStrip;

    /**
     * Stores the five children and the root as given. The rootLayout field is the same object
     * passed to bind as its root.
     */
    public FragmentSearchBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull EditText searchInputEditText,
            @NonNull TextView searchNoResultsMessageTextView,
            @NonNull LinearLayout searchNoResultsTextContainer,
            @NonNull RecyclerView searchRecyclerView,
            @NonNull TabLayout searchScopeTabStrip
    ) {
        this.rootLayout = rootLayout;
        this.searchInputEditText = searchInputEditText;
        this.searchNoResultsMessageTextView = searchNoResultsMessageTextView;
        this.searchNoResultsTextContainer = searchNoResultsTextContainer;
        this.searchRecyclerView = searchRecyclerView;
        this.searchScopeTabStrip = searchScopeTabStrip;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    public static FragmentSearchBinding bind(@NonNull View root) {
        // Reassigned before each lookup, so on the error path it names the view whose search
        // failed.
        int id;
        // All five lookups sit inside this labelled block. A null result breaks out, skipping the
        // remaining lookups and the constructor call.
        missingId: {
            id = R.id.search_input_edit_text;
            EditText searchInputEditText = (EditText) ViewBindings.findChildViewById(root, id);
            if (searchInputEditText == null) {
                break missingId;
            }

            id = R.id.search_no_results_message_text_view;
            TextView searchNoResultsMessageTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (searchNoResultsMessageTextView == null) {
                break missingId;
            }

            id = R.id.search_no_results_text_container;
            LinearLayout searchNoResultsTextContainer = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (searchNoResultsTextContainer == null) {
                break missingId;
            }

            id = R.id.search_recycler_view;
            RecyclerView searchRecyclerView = (RecyclerView) ViewBindings.findChildViewById(root, id);
            if (searchRecyclerView == null) {
                break missingId;
            }

            id = R.id.search_scope_tab_strip;
            TabLayout searchScopeTabStrip = (TabLayout) ViewBindings.findChildViewById(root, id);
            if (searchScopeTabStrip == null) {
                break missingId;
            }

            // Reached only after all five children are found. root is cast to LinearLayout, so
            // bind must receive the layout's actual root and not some other view.
            return new FragmentSearchBinding((LinearLayout) root, searchInputEditText, searchNoResultsMessageTextView, searchNoResultsTextContainer, searchRecyclerView, searchScopeTabStrip);
        }
        // For example, a layout lacking search_recycler_view stops at the fourth check.
        // search_scope_tab_strip is never searched, and the report names search_recycler_view.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
