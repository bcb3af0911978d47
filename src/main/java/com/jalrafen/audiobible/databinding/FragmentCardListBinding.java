/*
 * Keeps the views of a card list screen: the root LinearLayout, a RecyclerView, an empty-list
 * container with title and message TextViews, and two plain Views for fab and fabMenu. The caller
 * supplies the views to the constructor, and getRoot returns the root.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * Views of fragment_card_list.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class FragmentCardListBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView emptyListMessageTextView;

    @NonNull
    public final LinearLayout emptyListTextContainer;

    @NonNull
    public final TextView emptyListTitleTextView;

    /**
     * fab and fabMenu are typed only as View, so callers can use only generic properties on them
     * unless they cast to a more specific type.
     */
    @NonNull
    public final View fab;

    @NonNull
    public final View fabMenu;

    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Two LinearLayouts and two TextViews appear in alphabetical name order. Swapping two of the
     * same type compiles without error, so callers must pass each argument by its name.
     */
    public FragmentCardListBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull TextView emptyListMessageTextView,
            @NonNull LinearLayout emptyListTextContainer,
            @NonNull TextView emptyListTitleTextView,
            @NonNull View fab,
            @NonNull View fabMenu,
            @NonNull RecyclerView recyclerView
    ) {
        this.rootLayout = rootLayout;
        this.emptyListMessageTextView = emptyListMessageTextView;
        this.emptyListTextContainer = emptyListTextContainer;
        this.emptyListTitleTextView = emptyListTitleTextView;
        this.fab = fab;
        this.fabMenu = fabMenu;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
