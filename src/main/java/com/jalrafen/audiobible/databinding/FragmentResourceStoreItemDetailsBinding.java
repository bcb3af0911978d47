/*
 * Holds every view of the resource store item details screen under one LinearLayout root: text
 * fields, action buttons, two images, a scroll view, a seek bar with its labels, and several
 * container layouts. A screen fills and toggles these views through the fields. The constructor
 * takes 28 views in a fixed order and stores them unchanged, and getRoot returns the root layout.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of fragment_resource_store_item_details.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class FragmentResourceStoreItemDetailsBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView resourceDetailsAuthorTextView;

    /**
     * One of two FSImageView fields; the other is resourceDetailsImageView. Both share a type, so
     * each must be passed in its own constructor slot.
     */
    @NonNull
    public final FSImageView resourceDetailsBannerImageView;

    /**
     * One of six plain Button fields, alongside delete, download, open, preview and rent.
     */
    @NonNull
    public final Button resourceDetailsBuyButton;

    @NonNull
    public final TextView resourceDetailsDateTextView;

    @NonNull
    public final Button resourceDetailsDeleteButton;

    @NonNull
    public final TextView resourceDetailsDescriptionTextView;

    @NonNull
    public final Button resourceDetailsDownloadButton;

    /**
     * The episodes container and the episodes list container are separate LinearLayouts, so
     * showing or hiding one does not by itself change the other's contents.
     */
    @NonNull
    public final LinearLayout resourceDetailsEpisodesContainer;

    @NonNull
    public final LinearLayout resourceDetailsEpisodesListContainer;

    @NonNull
    public final TextView resourceDetailsEpisodesListLabel;

    @NonNull
    public final FSImageView resourceDetailsImageView;

    @NonNull
    public final LinearLayout resourceDetailsInfoContainer;

    @NonNull
    public final TextView resourceDetailsLengthTextView;

    @NonNull
    public final Button resourceDetailsOpenButton;

    /**
     * This is an ImageButton, not a Button like the other action views, so it takes an image
     * rather than button text.
     */
    @NonNull
    public final ImageButton resourceDetailsPlayButton;

    @NonNull
    public final Button resourceDetailsPreviewButton;

    @NonNull
    public final TextView resourceDetailsRelatedTextView;

    @NonNull
    public final Button resourceDetailsRentButton;

    @NonNull
    public final TextView resourceDetailsRentalInfo;

    @NonNull
    public final LinearLayout resourceDetailsRentalInfoContainer;

    /**
     * The ScrollView is exposed so callers can set the scroll position of the details directly.
     */
    @NonNull
    public final ScrollView resourceDetailsScrollView;

    /**
     * Paired with the current-position TextView and the group LinearLayout that follow. The three
     * are kept as separate fields, so each can be updated or hidden on its own.
     */
    @NonNull
    public final SeekBar resourceDetailsSeekbar;

    @NonNull
    public final TextView resourceDetailsSeekbarCurrentPosition;

    @NonNull
    public final LinearLayout resourceDetailsSeekbarGroup;

    @NonNull
    public final TextView resourceDetailsSizeTextView;

    @NonNull
    public final TextView resourceDetailsTitleTextView;

    /**
     * Does not follow the resourceDetails prefix of the other fields, but it is still an ordinary
     * TextView passed last to the constructor.
     */
    @NonNull
    public final TextView resourceMediaTypeTitle;

    /**
     * Takes 28 views: 11 TextViews, 6 Buttons, 6 LinearLayouts including the root, 2 FSImageViews,
     * and one each of ImageButton, ScrollView and SeekBar. Because many arguments share a type,
     * swapping two of the same kind still compiles but wires the wrong view, so the argument order
     * must match the parameter list exactly.
     */
    public FragmentResourceStoreItemDetailsBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull TextView resourceDetailsAuthorTextView,
            @NonNull FSImageView resourceDetailsBannerImageView,
            @NonNull Button resourceDetailsBuyButton,
            @NonNull TextView resourceDetailsDateTextView,
            @NonNull Button resourceDetailsDeleteButton,
            @NonNull TextView resourceDetailsDescriptionTextView,
            @NonNull Button resourceDetailsDownloadButton,
            @NonNull LinearLayout resourceDetailsEpisodesContainer,
            @NonNull LinearLayout resourceDetailsEpisodesListContainer,
            @NonNull TextView resourceDetailsEpisodesListLabel,
            @NonNull FSImageView resourceDetailsImageView,
            @NonNull LinearLayout resourceDetailsInfoContainer,
            @NonNull TextView resourceDetailsLengthTextView,
            @NonNull Button resourceDetailsOpenButton,
            @NonNull ImageButton resourceDetailsPlayButton,
            @NonNull Button resourceDetailsPreviewButton,
            @NonNull TextView resourceDetailsRelatedTextView,
            @NonNull Button resourceDetailsRentButton,
            @NonNull TextView resourceDetailsRentalInfo,
            @NonNull LinearLayout resourceDetailsRentalInfoContainer,
            @NonNull ScrollView resourceDetailsScrollView,
            @NonNull SeekBar resourceDetailsSeekbar,
            @NonNull TextView resourceDetailsSeekbarCurrentPosition,
            @NonNull LinearLayout resourceDetailsSeekbarGroup,
            @NonNull TextView resourceDetailsSizeTextView,
            @NonNull TextView resourceDetailsTitleTextView,
            @NonNull TextView resourceMediaTypeTitle
    ) {
        this.rootLayout = rootLayout;
        this.resourceDetailsAuthorTextView = resourceDetailsAuthorTextView;
        this.resourceDetailsBannerImageView = resourceDetailsBannerImageView;
        this.resourceDetailsBuyButton = resourceDetailsBuyButton;
        this.resourceDetailsDateTextView = resourceDetailsDateTextView;
        this.resourceDetailsDeleteButton = resourceDetailsDeleteButton;
        this.resourceDetailsDescriptionTextView = resourceDetailsDescriptionTextView;
        this.resourceDetailsDownloadButton = resourceDetailsDownloadButton;
        this.resourceDetailsEpisodesContainer = resourceDetailsEpisodesContainer;
        this.resourceDetailsEpisodesListContainer = resourceDetailsEpisodesListContainer;
        this.resourceDetailsEpisodesListLabel = resourceDetailsEpisodesListLabel;
        this.resourceDetailsImageView = resourceDetailsImageView;
        this.resourceDetailsInfoContainer = resourceDetailsInfoContainer;
        this.resourceDetailsLengthTextView = resourceDetailsLengthTextView;
        this.resourceDetailsOpenButton = resourceDetailsOpenButton;
        this.resourceDetailsPlayButton = resourceDetailsPlayButton;
        this.resourceDetailsPreviewButton = resourceDetailsPreviewButton;
        this.resourceDetailsRelatedTextView = resourceDetailsRelatedTextView;
        this.resourceDetailsRentButton = resourceDetailsRentButton;
        this.resourceDetailsRentalInfo = resourceDetailsRentalInfo;
        this.resourceDetailsRentalInfoContainer = resourceDetailsRentalInfoContainer;
        this.resourceDetailsScrollView = resourceDetailsScrollView;
        this.resourceDetailsSeekbar = resourceDetailsSeekbar;
        this.resourceDetailsSeekbarCurrentPosition = resourceDetailsSeekbarCurrentPosition;
        this.resourceDetailsSeekbarGroup = resourceDetailsSeekbarGroup;
        this.resourceDetailsSizeTextView = resourceDetailsSizeTextView;
        this.resourceDetailsTitleTextView = resourceDetailsTitleTextView;
        this.resourceMediaTypeTitle = resourceMediaTypeTitle;
    }

    /**
     * Returns the outer LinearLayout passed first to the constructor, not the inner ScrollView.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
