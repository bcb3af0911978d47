/*
 * Holds typed references to the card list screen views: a recycler view, an empty-list message
 * area, a subtitle and two floating-button views. The constructor only stores what it is given and
 * exposes the subtitle under two field names.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * Views of activity_card_list.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ActivityCardListBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView cardListEmptyListMessageTextView;

    @NonNull
    public final LinearLayout cardListEmptyListTextContainer;

    @NonNull
    public final TextView cardListEmptyListTitleTextView;

    /**
     * Both floating-button fields are plain Views, so only View members apply without a cast.
     */
    @NonNull
    public final View cardListFab;

    @NonNull
    public final View cardListFabMenu;

    @NonNull
    public final RecyclerView cardListRecyclerView;

    @NonNull
    public final TextView cardListSubtitle;

    /** The same view as cardListSubtitle, under the name the resource list screen uses. */
    @NonNull
    public final TextView subtitleTextView;

    /**
     * Takes eight views but fills nine fields; see subtitleTextView.
     */
    public ActivityCardListBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull TextView cardListEmptyListMessageTextView,
            @NonNull LinearLayout cardListEmptyListTextContainer,
            @NonNull TextView cardListEmptyListTitleTextView,
            @NonNull View cardListFab,
            @NonNull View cardListFabMenu,
            @NonNull RecyclerView cardListRecyclerView,
            @NonNull TextView cardListSubtitle
    ) {
        this.rootLayout = rootLayout;
        this.cardListEmptyListMessageTextView = cardListEmptyListMessageTextView;
        this.cardListEmptyListTextContainer = cardListEmptyListTextContainer;
        this.cardListEmptyListTitleTextView = cardListEmptyListTitleTextView;
        this.cardListFab = cardListFab;
        this.cardListFabMenu = cardListFabMenu;
        this.cardListRecyclerView = cardListRecyclerView;
        this.cardListSubtitle = cardListSubtitle;
        // Both fields take the same argument, so they always refer to one view; a change made
        // through either shows through the other.
        this.subtitleTextView = cardListSubtitle;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
