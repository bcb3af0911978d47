/*
 * Collects the views of an inflated video-player layout into final fields that the constructor
 * fills once. Among them are a SurfaceView, plus a SubtitleView and an AspectRatioFrameLayout from
 * Media3. No lookup or inflation happens here: the caller supplies each view, and getRoot returns
 * the stored FrameLayout so the tree can be attached.
 */
package com.jalrafen.audiobible.databinding;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.view.FixedWebView;

/**
 * Views of activity_media_player_video.xml, as its callers use them; getRoot returns the root FrameLayout.
 */
public final class ActivityMediaPlayerVideoBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootLayout;

    @NonNull
    public final ActivityMediaPlayerControlPanelBinding b;

    @NonNull
    public final ProgressBar c;

    @NonNull
    public final FixedWebView d;

    @NonNull
    public final SubtitleView e;

    @NonNull
    public final SurfaceView f;

    @NonNull
    public final AspectRatioFrameLayout g;

    public ActivityMediaPlayerVideoBinding(
            @NonNull FrameLayout rootLayout,
            @NonNull ActivityMediaPlayerControlPanelBinding b,
            @NonNull ProgressBar c,
            @NonNull FixedWebView d,
            @NonNull SubtitleView e,
            @NonNull SurfaceView f,
            @NonNull AspectRatioFrameLayout g
    ) {
        this.rootLayout = rootLayout;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
