package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.dortefen.lcmbible.R;

/**
 * Views of dynamic_menu_recent_playlist.xml; the grid only inflates it and reads the root.
 */
public final class DynamicMenuRecentPlaylistBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    public DynamicMenuRecentPlaylistBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static DynamicMenuRecentPlaylistBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        View root = inflater.inflate(R.layout.dynamic_menu_recent_playlist, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DynamicMenuRecentPlaylistBinding bind(@NonNull View rootView) {
        return new DynamicMenuRecentPlaylistBinding((FrameLayout) rootView);
    }
}
