/*
 * Groups the player menu's root ConstraintLayout and its list view with two nested bindings, one
 * for a logo header and one for a socials footer. Callers reach the views of those included parts
 * through their own binding objects rather than through fields here. The constructor stores all
 * four values as given, and getRoot returns the ConstraintLayout.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Views of fragment_player_menu.xml, as its callers use them; getRoot returns the root ConstraintLayout.
 */
public final class FragmentPlayerMenuBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final ListView playerMenuListView;

    @NonNull
    public final PlayerMenuLogoHeaderBinding playerMenuLogoHeader;

    @NonNull
    public final PlayerMenuSocialsFooterBinding playerMenuSocialsFooter;

    /**
     * The two nested binding arguments are stored as whole objects, and none of their views are
     * copied into fields of this class.
     */
    public FragmentPlayerMenuBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull ListView playerMenuListView,
            @NonNull PlayerMenuLogoHeaderBinding playerMenuLogoHeader,
            @NonNull PlayerMenuSocialsFooterBinding playerMenuSocialsFooter
    ) {
        this.rootLayout = rootLayout;
        this.playerMenuListView = playerMenuListView;
        this.playerMenuLogoHeader = playerMenuLogoHeader;
        this.playerMenuSocialsFooter = playerMenuSocialsFooter;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
