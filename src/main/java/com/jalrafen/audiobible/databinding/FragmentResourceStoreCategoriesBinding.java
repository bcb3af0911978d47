/*
 * Binds the fragment_resource_store_categories layout, a LinearLayout root holding a required
 * categories RecyclerView. The two-argument inflate expands the layout unattached and looks up the
 * recycler. If the recycler is absent, it reports the id by resource name through
 * ViewBindingErrors.reportMissingView and returns null instead of throwing. The three-argument
 * form delegates to it and adds the root to parent only when attachment is asked for, parent is
 * present and binding succeeded.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class FragmentResourceStoreCategoriesBinding implements ViewBinding {
    public final LinearLayout rootLayout;

    public final RecyclerView categoriesRecycler;

    public FragmentResourceStoreCategoriesBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull RecyclerView categoriesRecycler
    ) {
        this.rootLayout = rootLayout;
        this.categoriesRecycler = categoriesRecycler;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static FragmentResourceStoreCategoriesBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        FragmentResourceStoreCategoriesBinding binding = inflate(inflater, parent);
        // Each guard has a reason: parent may be null by annotation, and binding is null when the
        // recycler was not found, so addView is reached only when both exist.
        if (attachToParent && parent != null && binding != null) {
            parent.addView(binding.getRoot());
        }
        return binding;
    }

    public static FragmentResourceStoreCategoriesBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent
    ) {
        View root = inflater.inflate(R.layout.fragment_resource_store_categories, parent, false);
        int id;
        // The labeled block lets a failed lookup break out to the shared error path below. id
        // keeps the id being tried, so the message names the one that failed.
        missingId: {
            id = R.id.resource_categories_recycler_view;
            RecyclerView categoriesRecycler = (RecyclerView) ViewBindings.findChildViewById(root, id);
            if (categoriesRecycler == null) {
                break missingId;
            }

            return new FragmentResourceStoreCategoriesBinding((LinearLayout) root,
                    categoriesRecycler);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        // Callers of either inflate must handle a null result.
        return null;
    }
}
