/*
 * Holds the views of the TV Bible layout in final fields: a RecyclerView, six ImageButtons, one
 * Button, a ProgressBar and an inner LinearLayout, all under a root LinearLayout. The constructor
 * takes the root plus ten views and stores each one unchanged. It neither looks anything up nor
 * inflates, so the caller must already hold every view. Screen code then attaches listeners and
 * updates views through these fields rather than searching the view tree.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * Views of activity_tv_bible.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ActivityTvBibleBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final ProgressBar tvBibleDownloadProgressBar;

    @NonNull
    public final LinearLayout tvBibleDownloadProgressContainer;

    @NonNull
    public final ImageButton tvBibleNextChapterButton;

    @NonNull
    public final ImageButton tvBibleNextVerseButton;

    @NonNull
    public final ImageButton tvBiblePlayButton;

    /**
     * Typed Button, unlike the six ImageButton controls, so it can show text through the TextView
     * methods that Button inherits.
     */
    @NonNull
    public final Button tvBiblePositionButton;

    @NonNull
    public final ImageButton tvBiblePreviousChapterButton;

    @NonNull
    public final ImageButton tvBiblePreviousVerseButton;

    @NonNull
    public final RecyclerView tvBibleRecyclerView;

    @NonNull
    public final ImageButton tvBibleTrackButton;

    public ActivityTvBibleBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull ProgressBar tvBibleDownloadProgressBar,
            @NonNull LinearLayout tvBibleDownloadProgressContainer,
            @NonNull ImageButton tvBibleNextChapterButton,
            @NonNull ImageButton tvBibleNextVerseButton,
            @NonNull ImageButton tvBiblePlayButton,
            @NonNull Button tvBiblePositionButton,
            @NonNull ImageButton tvBiblePreviousChapterButton,
            @NonNull ImageButton tvBiblePreviousVerseButton,
            @NonNull RecyclerView tvBibleRecyclerView,
            @NonNull ImageButton tvBibleTrackButton
    ) {
        this.rootLayout = rootLayout;
        this.tvBibleDownloadProgressBar = tvBibleDownloadProgressBar;
        this.tvBibleDownloadProgressContainer = tvBibleDownloadProgressContainer;
        this.tvBibleNextChapterButton = tvBibleNextChapterButton;
        this.tvBibleNextVerseButton = tvBibleNextVerseButton;
        this.tvBiblePlayButton = tvBiblePlayButton;
        this.tvBiblePositionButton = tvBiblePositionButton;
        this.tvBiblePreviousChapterButton = tvBiblePreviousChapterButton;
        this.tvBiblePreviousVerseButton = tvBiblePreviousVerseButton;
        this.tvBibleRecyclerView = tvBibleRecyclerView;
        this.tvBibleTrackButton = tvBibleTrackButton;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
