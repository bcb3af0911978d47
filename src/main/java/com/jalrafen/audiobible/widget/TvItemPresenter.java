/*
 * Binds four kinds of row item (feed items, external resources, TV items and on-demand series) to
 * leanback ImageCardView cards, loading each card's image from a URL with Glide or falling back to
 * a local drawable. The card layout is fixed once per presenter by cardType in onCreateViewHolder,
 * and onBindViewHolder only fills in title, tag and image for whichever type the bound object is.
 * Every local-drawable path goes through setMainImageCancellingLoad so that a Glide load started
 * by an earlier bind cannot later overwrite the image.
 */
package com.jalrafen.audiobible.widget;

import android.animation.ObjectAnimator;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.tv.TvItem;
import com.jalrafen.resourcelib.ExternalResource;

import java.net.URL;

import org.dortefen.lcmbible.R;

public class TvItemPresenter extends Presenter {
    /**
     * Layout selector read by both onCreateViewHolder and onBindViewHolder; the int passed in is
     * narrowed to a byte, so for example 259 becomes 3.
     */
    public final byte cardType;
    /**
     * When true, each card this presenter creates gets a fixed overlay drawn as its foreground.
     */
    public final boolean authRequired;

    public TvItemPresenter(int type, boolean auth) {
        cardType = (byte)type;
        authRequired = auth;
    }

    @Override
    public final void onBindViewHolder(ViewHolder viewHolder, Object object) {
        // Dispatch is by runtime type; an object of none of the four types leaves the card exactly
        // as its previous bind left it.
        if(object instanceof FeedItem) {
            FeedItem item = (FeedItem)object;
            ImageCardView itemView = (ImageCardView)viewHolder.view;

            itemView.setTag(item.tag);
            String imageUrl;
            // Type 3 cards never get a title set, while every other type shows the item name.
            if(this.cardType == 3) {
                imageUrl = item.imageUrl;
            } else {
                imageUrl = item.imageUrl;
                itemView.setTitleText(item.name);
            }

            // A null or empty URL skips Glide and shows the placeholder instead.
            if(!TextUtils.isEmpty(imageUrl)) {
                DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
                RequestBuilder<Drawable> builder = Glide.with(itemView.getContext())
                                              .load(imageUrl).diskCacheStrategy(DiskCacheStrategy.DATA)
                                              .transition(DrawableTransitionOptions.withCrossFade(factory));

                // Only non-type-3 cards request an explicit center crop from Glide.
                if(this.cardType != 3)
                    builder = builder.centerCrop();

                builder.into(itemView.getMainImageView());
            } else {
                // The placeholder goes through the helper so a load still pending from an earlier
                // bind of this card is cancelled first.
                setMainImageCancellingLoad(itemView, itemView.getContext().getDrawable(R.drawable.ic_tv_thumbnail_placeholder));
            }
        } //onBind FeedItem
        else if(object instanceof ExternalResource) {
            ExternalResource resource = (ExternalResource)object;
            ImageCardView itemView = (ImageCardView)viewHolder.view;

            itemView.setTitleText(resource.name);

            String imageUrl;
            // The thumbnail (the small cover art, in title) is preferred; a null or empty thumbnail
            // falls back to the full image URL (the large cover art, in sku).
            if(!TextUtils.isEmpty(resource.title)) {
                imageUrl = resource.title;
            } else
                imageUrl = resource.sku;

            // The chosen URL may still be empty if both title and sku are empty, which leads to
            // the placeholder.
            if(!TextUtils.isEmpty(imageUrl)) {
                DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
                Glide.with(itemView.getContext())
                    .load(imageUrl).diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(itemView.getMainImageView());
            } else {
                setMainImageCancellingLoad(itemView, itemView.getContext().getDrawable(R.drawable.ic_tv_thumbnail_placeholder));
            }
        } //onBind ExternalResource
        else if(object instanceof TvItem) {
            TvItem item = (TvItem)object;
            ImageCardView itemView = (ImageCardView)viewHolder.view;

            String title = item.title;
            String imageUrl = item.imageUrl;
            itemView.setTitleText(title);
            // Content text is cleared on each bind so no text from an earlier item stays on the
            // card.
            itemView.setContentText(null);
            // A positive resource id wins over any URL; only a zero or negative id falls through
            // to the URL, and with neither the image is cleared to null.
            if(item.imageResId > 0) {
                setMainImageCancellingLoad(itemView, itemView.getContext().getDrawable(item.imageResId));
            } else if(!TextUtils.isEmpty(imageUrl)) {
                DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
                Glide.with(itemView.getContext())
                    .load(imageUrl).diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(itemView.getMainImageView());
            } else {
                setMainImageCancellingLoad(itemView, null);
            }
            // Background is set on every TV item bind, overriding the transparent background that
            // type 3 and 4 cards get at creation.
            itemView.setBackgroundColor(Color.parseColor("#2E3233"));
        } //onBind TvItem
        else if(object instanceof OnDemandSeries) {
            OnDemandSeries series = (OnDemandSeries)object;
            ImageCardView itemView = (ImageCardView)viewHolder.view;
            // The banner may be null, so it is checked before toString is called; series cards get
            // no title text.
            URL bannerUrl = series.getBannerUrl();
            itemView.setTag(series.tag);
            if(bannerUrl != null && !TextUtils.isEmpty(bannerUrl.toString())) {
                DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
                Glide.with(itemView.getContext())
                    .load(bannerUrl.toString())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(itemView.getMainImageView());
            } else {
                setMainImageCancellingLoad(itemView, itemView.getContext().getDrawable(R.drawable.ic_tv_thumbnail_placeholder));
            }
        } //onBind OnDemandSeries
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Anonymous subclass with an empty body, behaving like a plain ImageCardView.
        ImageCardView cardView = new ImageCardView(parent.getContext()) {
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        // The ImageCardView constructor has already inflated and set up the card from the
        // theme's imageCardViewStyle.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // The info area is made visible here, but types 3 and 4 then switch to a main-image-only
        // card below.
        cardView.setInfoVisibility(View.VISIBLE);
        cardView.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP);
        cardView.setInfoAreaBackgroundColor(Color.parseColor("#FF3B3B3B"));
        // Type 1 uses the small dimensions, types 3 and 4 the schedule dimensions, type 0 the
        // default dimensions, and any other value the square dimensions.
        if(this.cardType == 1) {
            cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_small_image_width),
                parent.getResources().getDimensionPixelSize(R.dimen.tv_card_small_image_height));
        }
        else if(this.cardType == 3 || this.cardType == 4) {
            cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_schedule_image_width),
                parent.getResources().getDimensionPixelSize(R.dimen.tv_card_schedule_image_height));
            cardView.setCardType(ImageCardView.CARD_TYPE_MAIN_ONLY);
            cardView.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            if(this.cardType == 0) {
                cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_image_width),
                    parent.getResources().getDimensionPixelSize(R.dimen.tv_card_image_height));
            } else {
                cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_square_image_width),
                    parent.getResources().getDimensionPixelSize(R.dimen.tv_card_square_image_height));
            }
            
            // The title view may be missing from the card's layout, hence the null check before
            // allowing two-line titles.
            TextView titleView = cardView.findViewById(R.id.title_text);
            if(titleView != null)
                titleView.setMaxLines(2);
        }

        if(this.authRequired) {
            // The cast assumes the overlay resource is a bitmap; top-start gravity draws it at its
            // own size in the leading top corner instead of stretching it across the card.
            BitmapDrawable gradientDDC = (BitmapDrawable) parent.getContext().getDrawable(R.drawable.ic_tv_authentication_required_overlay);
	        if (gradientDDC != null) {
                gradientDDC.setGravity(Gravity.TOP | Gravity.START);
		        cardView.setForeground(gradientDDC);
	        }
        }

        // The ViewHolder wraps the card so that onBindViewHolder can cast viewHolder.view back to
        // ImageCardView.
        return new ViewHolder(cardView);
    }

    /**
     * Sets the card's image after cancelling a Glide load still running into it, so that load
     * cannot replace the image later.
     */
    private static void setMainImageCancellingLoad(ImageCardView card, Drawable image) {
        // Clearing the main image view cancels any Glide request still targeting it before the new
        // drawable is set.
        Glide.with(card.getContext()).clear(card.getMainImageView());
        card.setMainImage(image);
    }

    @Override
    public final void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
