/*
 * Groups the views of the player menu socials footer: a LinearLayout root and four pairs, each
 * made of an ImageButton and its ConstraintLayout container, all held as final fields. Nothing
 * here inflates or searches; callers build it through the constructor from views they already
 * hold, and getRoot returns the LinearLayout.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Views of player_menu_socials_footer.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class PlayerMenuSocialsFooterBinding implements ViewBinding {
    /**
     * This field is the root and is what getRoot returns, even though it is not named rootLayout
     * as in the other bindings.
     */
    @NonNull
    public final LinearLayout playerMenuSocialsFooter;

    @NonNull
    public final ImageButton playerMenuFacebookButton;

    @NonNull
    public final ConstraintLayout playerMenuFacebookButtonContainer;

    @NonNull
    public final ImageButton playerMenuInstagramButton;

    @NonNull
    public final ConstraintLayout playerMenuInstagramButtonContainer;

    @NonNull
    public final ImageButton playerMenuTwitterButton;

    @NonNull
    public final ConstraintLayout playerMenuTwitterButtonContainer;

    @NonNull
    public final ImageButton playerMenuYoutubeButton;

    @NonNull
    public final ConstraintLayout playerMenuYoutubeButtonContainer;

    /**
     * Parameters come in button-then-container pairs. Swapping the two members of a pair fails to
     * compile because their types differ, but passing one pair's button in another pair's slot
     * compiles, since all four buttons are ImageButtons.
     */
    public PlayerMenuSocialsFooterBinding(
            @NonNull LinearLayout playerMenuSocialsFooter,
            @NonNull ImageButton playerMenuFacebookButton,
            @NonNull ConstraintLayout playerMenuFacebookButtonContainer,
            @NonNull ImageButton playerMenuInstagramButton,
            @NonNull ConstraintLayout playerMenuInstagramButtonContainer,
            @NonNull ImageButton playerMenuTwitterButton,
            @NonNull ConstraintLayout playerMenuTwitterButtonContainer,
            @NonNull ImageButton playerMenuYoutubeButton,
            @NonNull ConstraintLayout playerMenuYoutubeButtonContainer
    ) {
        this.playerMenuSocialsFooter = playerMenuSocialsFooter;
        this.playerMenuFacebookButton = playerMenuFacebookButton;
        this.playerMenuFacebookButtonContainer = playerMenuFacebookButtonContainer;
        this.playerMenuInstagramButton = playerMenuInstagramButton;
        this.playerMenuInstagramButtonContainer = playerMenuInstagramButtonContainer;
        this.playerMenuTwitterButton = playerMenuTwitterButton;
        this.playerMenuTwitterButtonContainer = playerMenuTwitterButtonContainer;
        this.playerMenuYoutubeButton = playerMenuYoutubeButton;
        this.playerMenuYoutubeButtonContainer = playerMenuYoutubeButtonContainer;
    }

    /**
     * Returns the footer LinearLayout, the view that contains the four button pairs.
     */
    @Override
    @NonNull
    public View getRoot() {
        return playerMenuSocialsFooter;
    }
}
