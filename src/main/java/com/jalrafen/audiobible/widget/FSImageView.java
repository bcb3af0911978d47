package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

public class FSImageView extends AppCompatImageView {
    public final void loadUriWithPlaceholder(Uri uri, int width, int height, int placeholderResId,
                                        final OnImageSetListener onImageSetListener) {
        Drawable placeholder = null;
        // Ids of 0 or less mean no placeholder; setImageURI passes 0.
        if (placeholderResId > 0) {
            placeholder = ResourcesCompat.getDrawable(getResources(), placeholderResId, getContext().getTheme());
        }

        loadUri(uri, width, height, placeholder, onImageSetListener);
    }

    public final void loadUri(Uri uri, int width, int height,
                         Drawable placeholder, final OnImageSetListener onImageSetListener) {
        // Clearing cancels an earlier request on this view, so a slow previous load cannot replace
        // the new image.
        Glide.with(getContext()).clear(this);
        // Show the placeholder (or nothing) while the image loads
        setImageDrawable(placeholder);
        // A null URI starts no request and reports failure at once.
        if (uri == null) {
            if (onImageSetListener != null)
                onImageSetListener.onImageSet(false);
        } else {
            Object imageSource = uri;

            // Handle resource:///drawableName scheme - convert to Android resource URI
            if ("resource".equalsIgnoreCase(uri.getScheme())) {
                String resourceName = uri.getHost();
                if (resourceName == null || resourceName.isEmpty()) {
                    resourceName = uri.getLastPathSegment();
                }
                if (resourceName != null && !resourceName.isEmpty()) {
                    imageSource = "android.resource://" + getContext().getPackageName() + "/drawable/" + resourceName;
                }
            }

            RequestBuilder<Bitmap> builder = Glide.with(getContext()).asBitmap().load(imageSource);

            // Apply resizing if dimensions are specified
            if (width > 0 && height > 0) {
                builder = builder.override(width, height);
            }

            // DATA caches the undecoded source on disk.
            builder.diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(placeholder)
                    .listener(new ImageLoadListener(onImageSetListener))
                    .into(this);
        }
    }

    public FSImageView(Context context) {
        super(context);
    }

    public FSImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null)
            setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        else
            setImageDrawable(null);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    /**
     * Loads the file as a Drawable with no placeholder or callback; a null path throws from the
     * File constructor.
     */
    public void setImageFile(String imagePath) {
        RequestManager manager = Glide.with(getContext());
        File file = new File(imagePath);
        manager.as(Drawable.class)
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(this);
    }

    @Override
    public void setImageResource(int resource) {
        super.setImageResource(resource);
    }

    public interface OnImageSetListener {
        void onImageSet(boolean success);
    }

    @Override
    public void setImageURI(Uri uri) {
        loadUriWithPlaceholder(uri, -1, -1, 0, null);
    }

    public void setImageURL(String url) {
        // A null URL becomes a null URI, so loadUri shows nothing and starts no request.
        Uri uri = (url != null) ? Uri.parse(url) : null;
        loadUri(uri, -1, -1, null, null);
    }
}
