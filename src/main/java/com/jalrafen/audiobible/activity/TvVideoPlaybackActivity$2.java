package com.jalrafen.audiobible.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Loads the placeholder at a fixed 1920x1080 size. Both callbacks put the drawable into the
 * placeholder view, which stays hidden until an error reveals it.
 */
final class TvVideoPlaybackActivity$2 extends CustomTarget {
    public final TvVideoPlaybackActivity activity;

    public TvVideoPlaybackActivity$2(final TvVideoPlaybackActivity tvVideoPlaybackActivity) {
        super(1920, 1080);
        this.activity = tvVideoPlaybackActivity;
    }

    @Override
    public void onLoadCleared(final Drawable drawable) {
        this.activity.binding.tvVideoPlaybackPlaceholderImageView.setImageDrawable(drawable);
    }

    @Override
    public void onResourceReady(final Object resource, final Transition transition) {
        final Drawable resource2 = (Drawable) resource;
        this.activity.binding.tvVideoPlaybackPlaceholderImageView.setImageDrawable(resource2);
    }
}
