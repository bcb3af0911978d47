/*
 * Holds the views of the TV main layout in final fields under a root RelativeLayout: eight
 * Buttons, a ViewPager2, a second RelativeLayout and a TextView. The constructor stores the root
 * and these eleven views unchanged and does no lookup or inflation, so the caller must already
 * have each view. Screen code can then attach listeners to the buttons, drive the pager and change
 * the second RelativeLayout through these fields.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Views of activity_tv_main.xml, as its callers use them; getRoot returns the root RelativeLayout.
 */
public final class ActivityTvMainBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final Button tvMainAccountButton;

    @NonNull
    public final Button tvMainBibleButton;

    @NonNull
    public final Button tvMainHomeButton;

    @NonNull
    public final Button tvMainOdLiveButton;

    @NonNull
    public final Button tvMainOdMyContentButton;

    @NonNull
    public final Button tvMainOdSearchButton;

    @NonNull
    public final Button tvMainOdStoreButton;

    @NonNull
    public final Button tvMainSchedulesButton;

    @NonNull
    public final ViewPager2 tvMainViewPager;

    /**
     * A RelativeLayout separate from the root, so its visibility can change without touching the
     * rest of the tree.
     */
    @NonNull
    public final RelativeLayout loadingView;

    @NonNull
    public final TextView loadingTextView;

    /**
     * The eight Button parameters share one type, so an argument placed in the wrong slot compiles
     * and binds silently.
     */
    public ActivityTvMainBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull Button tvMainAccountButton,
            @NonNull Button tvMainBibleButton,
            @NonNull Button tvMainHomeButton,
            @NonNull Button tvMainOdLiveButton,
            @NonNull Button tvMainOdMyContentButton,
            @NonNull Button tvMainOdSearchButton,
            @NonNull Button tvMainOdStoreButton,
            @NonNull Button tvMainSchedulesButton,
            @NonNull ViewPager2 tvMainViewPager,
            @NonNull RelativeLayout loadingView,
            @NonNull TextView loadingTextView
    ) {
        this.rootLayout = rootLayout;
        this.tvMainAccountButton = tvMainAccountButton;
        this.tvMainBibleButton = tvMainBibleButton;
        this.tvMainHomeButton = tvMainHomeButton;
        this.tvMainOdLiveButton = tvMainOdLiveButton;
        this.tvMainOdMyContentButton = tvMainOdMyContentButton;
        this.tvMainOdSearchButton = tvMainOdSearchButton;
        this.tvMainOdStoreButton = tvMainOdStoreButton;
        this.tvMainSchedulesButton = tvMainSchedulesButton;
        this.tvMainViewPager = tvMainViewPager;
        this.loadingView = loadingView;
        this.loadingTextView = loadingTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
