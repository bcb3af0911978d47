/*
 * Holds the views of one guide page under a LinearLayout: a top frame and a bottom view, title and
 * description text, an image, a text panel with top and bottom lines, a video surface in an
 * aspect-ratio frame with a play button, and a web view. The constructor stores the 13 views as
 * given, and getRoot returns the outer layout.
 */
package com.jalrafen.audiobible.databinding;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.view.FixedWebView;
import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of guide_page.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class GuidePageBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final LinearLayout guideBottomView;

    @NonNull
    public final TextView guidePageDescriptionTextView;

    @NonNull
    public final FSImageView guidePageImageView;

    /**
     * Typed as a ConstraintLayout despite its name. The top and bottom text are separate TextView
     * fields, so a caller sets them individually rather than through this field.
     */
    @NonNull
    public final ConstraintLayout guidePageTextView;

    @NonNull
    public final TextView guidePageTextViewBottomText;

    @NonNull
    public final TextView guidePageTextViewTopText;

    @NonNull
    public final TextView guidePageTitleTextView;

    @NonNull
    public final ImageButton guidePageVideoPlayButton;

    /**
     * A SurfaceView for video, held inside the AspectRatioFrameLayout below. That frame is what
     * resizes to the aspect ratio set on it, so the surface follows the frame's size.
     */
    @NonNull
    public final SurfaceView guidePageVideoSurface;

    @NonNull
    public final AspectRatioFrameLayout guidePageVideoSurfaceFrame;

    @NonNull
    public final FrameLayout guideTopView;

    /**
     * A FixedWebView rather than a platform WebView, so callers get that subclass type directly
     * without casting.
     */
    @NonNull
    public final FixedWebView guideWebview;

    /**
     * Six of the arguments are TextViews or LinearLayout-based types, so their order must match
     * the parameters exactly. A swap still compiles but binds the wrong view.
     */
    public GuidePageBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull LinearLayout guideBottomView,
            @NonNull TextView guidePageDescriptionTextView,
            @NonNull FSImageView guidePageImageView,
            @NonNull ConstraintLayout guidePageTextView,
            @NonNull TextView guidePageTextViewBottomText,
            @NonNull TextView guidePageTextViewTopText,
            @NonNull TextView guidePageTitleTextView,
            @NonNull ImageButton guidePageVideoPlayButton,
            @NonNull SurfaceView guidePageVideoSurface,
            @NonNull AspectRatioFrameLayout guidePageVideoSurfaceFrame,
            @NonNull FrameLayout guideTopView,
            @NonNull FixedWebView guideWebview
    ) {
        this.rootLayout = rootLayout;
        this.guideBottomView = guideBottomView;
        this.guidePageDescriptionTextView = guidePageDescriptionTextView;
        this.guidePageImageView = guidePageImageView;
        this.guidePageTextView = guidePageTextView;
        this.guidePageTextViewBottomText = guidePageTextViewBottomText;
        this.guidePageTextViewTopText = guidePageTextViewTopText;
        this.guidePageTitleTextView = guidePageTitleTextView;
        this.guidePageVideoPlayButton = guidePageVideoPlayButton;
        this.guidePageVideoSurface = guidePageVideoSurface;
        this.guidePageVideoSurfaceFrame = guidePageVideoSurfaceFrame;
        this.guideTopView = guideTopView;
        this.guideWebview = guideWebview;
    }

    /**
     * Returns the outer LinearLayout, not the top frame or the bottom view stored beside it.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
