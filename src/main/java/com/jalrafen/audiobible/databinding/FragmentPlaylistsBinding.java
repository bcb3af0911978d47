/*
 * Wraps the fragment_playlists layout by its root alone: inflate expands it unattached, adds it to
 * parent when asked, and bind casts the root to ConstraintLayout without looking up any child.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import org.dortefen.lcmbible.R;

/**
 * Root of the playlists tab: toolbar over a container that starts with PlaylistsRootFragment.
 */
public final class FragmentPlaylistsBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    /**
     * Private, so instances come only from bind, directly or through inflate.
     */
    private FragmentPlaylistsBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static FragmentPlaylistsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_playlists, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentPlaylistsBinding bind(View rootView) {
        // The cast is the only check; a root of another type throws ClassCastException.
        return new FragmentPlaylistsBinding((ConstraintLayout) rootView);
    }
}
