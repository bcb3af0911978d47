/*
 * Holds a ConstraintLayout root and its FSImageView, both supplied to the public constructor and
 * stored unchanged; getRoot returns the root. This class does no inflation or lookup of its own.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.FSImageView;

public final class RemotePlaylistHeaderBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    public final FSImageView imageView;

    public RemotePlaylistHeaderBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull FSImageView imageView
    ) {
        this.rootLayout = rootLayout;
        this.imageView = imageView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
