package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Views of player_header.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class PlayerHeaderBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    public PlayerHeaderBinding(
            @NonNull LinearLayout rootLayout
    ) {
        this.rootLayout = rootLayout;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
