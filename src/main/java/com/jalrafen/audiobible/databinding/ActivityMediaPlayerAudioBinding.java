/*
 * Keeps the views of one inflated layout together in final fields, so screen code reads each view
 * directly instead of searching the tree each time. Nothing here inflates or looks up views.
 * Whoever builds the layout passes every view to the constructor, which stores them as given.
 * getRoot then serves as the ViewBinding entry point for attaching the whole tree.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.view.FixedWebView;
import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of activity_media_player_audio.xml, as its callers use them; getRoot returns the root RelativeLayout.
 */
public final class ActivityMediaPlayerAudioBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final TextView b;

    @NonNull
    public final LinearLayout c;

    @NonNull
    public final TextView d;

    @NonNull
    public final ActivityMediaPlayerControlPanelBinding e;

    @NonNull
    public final ProgressBar f;

    @NonNull
    public final FixedWebView g;

    @NonNull
    public final FSImageView h;

    public ActivityMediaPlayerAudioBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull TextView b,
            @NonNull LinearLayout c,
            @NonNull TextView d,
            @NonNull ActivityMediaPlayerControlPanelBinding e,
            @NonNull ProgressBar f,
            @NonNull FixedWebView g,
            @NonNull FSImageView h
    ) {
        this.rootLayout = rootLayout;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
