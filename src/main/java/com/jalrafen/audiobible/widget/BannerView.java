/*
 * A single banner page: an image filling the view with a small centred progress spinner, showing
 * either packaged resources or remote URLs, each in a portrait and a landscape variant.
 * setResources and setImageUrls each clear the other source, so only one kind is held at a time.
 * setOrientation replays whichever source is held to pick the variant for the new orientation.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.PixelUtils;

import unnamed.BannerImageCallback;

public class BannerView extends RelativeLayout {
	public static final int defaultValue = 0;

	public final FSImageView image;
	public final ProgressBar progressBar;

	public String identifier;
	public String portraitUrl;
	public String landscapeUrl;
	/**
	 * -1 marks "no resource", and both fields are reset to -1 when URLs are set.
	 */
	public int portraitResource;
	public int landscapeResource;
	public DeviceUtils.Orientation orientation;

	public BannerView(Context context) {
		super(context);
		portraitResource = -1;
		landscapeResource = -1;
		orientation = DeviceUtils.Orientation.UNKNOWN;

		image = new FSImageView(context);
		image.setBackgroundColor(Color.TRANSPARENT);
		addView(image, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		progressBar = new ProgressBar(context, null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(PixelUtils.toPixels(20), PixelUtils.toPixels(20));
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(progressBar, layoutParams);
		progressBar.setVisibility(View.GONE);
	}

	public final void setResources(int portraitResource, int landscapeResource) {
		this.portraitResource = portraitResource;
		this.landscapeResource = landscapeResource;

		portraitUrl = null;
		landscapeUrl = null;

		// Portrait is used only in PORTRAIT orientation with a portrait resource; every other
		// case, UNKNOWN included, loads landscape.
		if (orientation == DeviceUtils.Orientation.PORTRAIT && portraitResource != -1) {
			Glide.with(getContext()).load(portraitResource).into(image);
		} else {
			Glide.with(getContext()).load(landscapeResource).into(image);
		}
	}

	public final void setImageUrls(String portraitUrl, String landscapeUrl) {
		// The spinner shows while a URL loads and is hidden at once when neither URL applies.
		progressBar.setVisibility(View.VISIBLE);
		this.portraitUrl = portraitUrl;
		this.landscapeUrl = landscapeUrl;
		portraitResource = -1;
		landscapeResource = -1;

		// Same choice as setResources, except that an empty portrait URL falls back to landscape;
		// each branch passes its own byte flag to BannerImageCallback.
		if (orientation == DeviceUtils.Orientation.PORTRAIT && !TextUtils.isEmpty(portraitUrl)) {
			image.loadUriWithPlaceholder(Uri.parse(this.portraitUrl), -1, -1, 0, new BannerImageCallback(this, (byte) defaultValue));
		} else if (!TextUtils.isEmpty(landscapeUrl)) {
			image.loadUriWithPlaceholder(Uri.parse(this.landscapeUrl), -1, -1, 0, new BannerImageCallback(this, (byte) 1));
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setOrientation(DeviceUtils.Orientation orientation) {
        // Reloads only on an actual change; resources take priority over URLs, and with neither,
        // nothing is loaded.
        if (orientation != this.orientation) {
            this.orientation = orientation;

            if (portraitResource != -1 || landscapeResource != -1) {
                setResources(portraitResource, landscapeResource);
            } else if (!TextUtils.isEmpty(portraitUrl) || !TextUtils.isEmpty(landscapeUrl)) {
                setImageUrls(portraitUrl, landscapeUrl);
            }
        }
    }

    public void setScaleType(ImageView.ScaleType type) {
        image.setScaleType(type);
    }
}
