/*
 * Keeps the views of the TV video playback layout in final fields under a root RelativeLayout.
 * They are a SurfaceView, a Media3 SubtitleView, a ProgressBar and an ImageView. The constructor
 * stores each view as given and performs no lookup. Screen code reaches the surface and the
 * subtitle view through these fields.
 */
package com.jalrafen.audiobible.databinding;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.media3.ui.SubtitleView;
import androidx.viewbinding.ViewBinding;

/**
 * Views of activity_tv_video_playback.xml, as its callers use them; getRoot returns the root RelativeLayout.
 */
public final class ActivityTvVideoPlaybackBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final ProgressBar tvVideoPlaybackLoadingIndicator;

    @NonNull
    public final ImageView tvVideoPlaybackPlaceholderImageView;

    @NonNull
    public final SubtitleView tvVideoPlaybackSubtitleLayout;

    /**
     * A SurfaceView draws into a separate surface, so that surface must exist, as reported through
     * its SurfaceHolder callbacks, before frames can be rendered into it.
     */
    @NonNull
    public final SurfaceView tvVideoPlaybackSurfaceView;

    public ActivityTvVideoPlaybackBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull ProgressBar tvVideoPlaybackLoadingIndicator,
            @NonNull ImageView tvVideoPlaybackPlaceholderImageView,
            @NonNull SubtitleView tvVideoPlaybackSubtitleLayout,
            @NonNull SurfaceView tvVideoPlaybackSurfaceView
    ) {
        this.rootLayout = rootLayout;
        this.tvVideoPlaybackLoadingIndicator = tvVideoPlaybackLoadingIndicator;
        this.tvVideoPlaybackPlaceholderImageView = tvVideoPlaybackPlaceholderImageView;
        this.tvVideoPlaybackSubtitleLayout = tvVideoPlaybackSubtitleLayout;
        this.tvVideoPlaybackSurfaceView = tvVideoPlaybackSurfaceView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
