/*
 * Keeps the image viewer's root RelativeLayout, its description text and its zoomable image view
 * together in one object. A screen can then fill the text and the image through fields rather than
 * looking either of them up.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import com.jalrafen.audiobible.widget.ZoomableImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Views of fragment_image_viewer.xml, as its callers use them; getRoot returns the root RelativeLayout.
 */
public final class FragmentImageViewerBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final TextView descriptionTextView;

    @NonNull
    public final ZoomableImageView imageView;

    public FragmentImageViewerBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull TextView descriptionTextView,
            @NonNull ZoomableImageView imageView
    ) {
        this.rootLayout = rootLayout;
        this.descriptionTextView = descriptionTextView;
        this.imageView = imageView;
    }

    /**
     * Returns the same RelativeLayout passed to the constructor, typed as a plain View as the
     * ViewBinding contract requires.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
