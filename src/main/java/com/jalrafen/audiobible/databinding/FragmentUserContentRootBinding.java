/*
 * Binds an already inflated layout whose root is a ConstraintLayout to its RecyclerView. bind
 * looks up R.id.recycler_view and, when it is absent, throws NullPointerException naming the id by
 * resource name. Otherwise it casts the root and builds the binding. The constructor can also be
 * called directly with both views.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

public final class FragmentUserContentRootBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    public final RecyclerView recyclerView;

    public FragmentUserContentRootBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull RecyclerView recyclerView
    ) {
        this.rootLayout = rootLayout;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    /** Binds an inflated fragment_user_content_root; recycler_view is required. */
    @NonNull
    public static FragmentUserContentRootBinding bind(@NonNull View rootView) {
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recycler_view);
        if (recyclerView == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(R.id.recycler_view));
        }
        // The root cast runs only after the lookup succeeds, so a missing recycler is reported
        // before a wrong root type would raise ClassCastException.
        return new FragmentUserContentRootBinding((ConstraintLayout) rootView, recyclerView);
    }
}
