/*
 * Glide request listener that passes the outcome of a bitmap load to an optional
 * OnImageSetListener: true when the bitmap is ready and false when loading fails.
 */
package com.jalrafen.audiobible.widget;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class ImageLoadListener implements RequestListener<Bitmap> {
    public final FSImageView.OnImageSetListener listener;

    public ImageLoadListener(FSImageView.OnImageSetListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                         DataSource dataSource, boolean isFirstResource) {
        // With a null listener, the outcome is dropped.
        if (listener != null)
            listener.onImageSet(true);
        // Returning false lets Glide carry on with its default handling, so the bitmap is still
        // set on the target view.
        return false;
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target,
                                      boolean isFirstResource) {
        if (listener != null)
            listener.onImageSet(false);
        // Returning false likewise keeps Glide's default failure handling.
        return false;
    }
}
