package com.jalrafen.audiobible.widget;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

/**
 * Forwards the load outcome to the optional listener. When the listener is null, the outcome is
 * dropped.
 */
class ImageLoadListener implements RequestListener<Bitmap> {
    public final FSImageView.OnImageSetListener listener;

    public ImageLoadListener(FSImageView.OnImageSetListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean c(Bitmap resource) {
        if (listener != null)
            listener.onImageSet(true);
        return false;
    }

    @Override
    public final boolean i(GlideException e) {
        if (listener != null)
            listener.onImageSet(false);
        return false;
    }
}
