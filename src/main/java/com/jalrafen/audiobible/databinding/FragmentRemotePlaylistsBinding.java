/*
 * Pairs a ConstraintLayout root with a playlist RecyclerView. Instances come from the public
 * constructor, which stores both views as given, and getRoot returns the layout.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class FragmentRemotePlaylistsBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    public final RecyclerView playlistRecycler;

    public FragmentRemotePlaylistsBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull RecyclerView playlistRecycler
    ) {
        this.rootLayout = rootLayout;
        this.playlistRecycler = playlistRecycler;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
