/*
 * Binds the purchase card: inflate builds the view tree from R.layout.card_purchase, bind finds
 * each required child under the root, and the constructor keeps them with the root CardView.
 * Control runs from inflate to bind and then to the constructor. If a child is missing, bind
 * reports it through ViewBindingErrors and does not build the object, and its null result goes
 * back through inflate unchanged. The fields are final, so a binding always refers to the views it
 * was built with.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of card_purchase.xml, as its callers use them; getRoot returns the root CardView.
 */
public final class CardPurchaseBinding implements ViewBinding {
    @NonNull
    public final CardView rootLayout;

    @NonNull
    public final View itemHighlightIndicator;

    @NonNull
    public final Button purchaseCardBuyButton;

    @NonNull
    public final TextView purchaseCardDescriptionTextView;

    @NonNull
    public final TextView purchaseCardPriceView;

    @NonNull
    public final TextView purchaseCardTitleTextView;

    public CardPurchaseBinding(
            @NonNull CardView rootLayout,
            @NonNull View itemHighlightIndicator,
            @NonNull Button purchaseCardBuyButton,
            @NonNull TextView purchaseCardDescriptionTextView,
            @NonNull TextView purchaseCardPriceView,
            @NonNull TextView purchaseCardTitleTextView
    ) {
        this.rootLayout = rootLayout;
        this.itemHighlightIndicator = itemHighlightIndicator;
        this.purchaseCardBuyButton = purchaseCardBuyButton;
        this.purchaseCardDescriptionTextView = purchaseCardDescriptionTextView;
        this.purchaseCardPriceView = purchaseCardPriceView;
        this.purchaseCardTitleTextView = purchaseCardTitleTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static CardPurchaseBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing parent lets the root's layout attributes become LayoutParams for that parent.
        // Because attachToRoot is false, the inflater returns the card root itself, which bind
        // needs, and not the parent.
        View root = inflater.inflate(R.layout.card_purchase, parent, false);
        // Attaching by hand keeps root as the value given to bind. This path needs a non-null
        // parent, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static CardPurchaseBinding bind(@NonNull View root) {
        int id;
        // id is set before each lookup, so after a break it holds the ID of the child that failed.
        // For example, if the buy button is absent, the break leaves id at
        // R.id.purchase_card_buy_button, and the price and title lookups never run.
        missingId: {
            id = R.id.item_highlight_indicator;
            View itemHighlightIndicator = ViewBindings.findChildViewById(root, id);
            if (itemHighlightIndicator == null) {
                break missingId;
            }

            id = R.id.purchase_card_buy_button;
            Button purchaseCardBuyButton = (Button) ViewBindings.findChildViewById(root, id);
            if (purchaseCardBuyButton == null) {
                break missingId;
            }

            id = R.id.purchase_card_description_text_view;
            TextView purchaseCardDescriptionTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (purchaseCardDescriptionTextView == null) {
                break missingId;
            }

            id = R.id.purchase_card_price_view;
            TextView purchaseCardPriceView = (TextView) ViewBindings.findChildViewById(root, id);
            if (purchaseCardPriceView == null) {
                break missingId;
            }

            id = R.id.purchase_card_title_text_view;
            TextView purchaseCardTitleTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (purchaseCardTitleTextView == null) {
                break missingId;
            }

            // The cast requires the inflated root to be a CardView. Any other root type throws
            // ClassCastException at this line.
            return new CardPurchaseBinding((CardView) root, itemHighlightIndicator, purchaseCardBuyButton, purchaseCardDescriptionTextView, purchaseCardPriceView, purchaseCardTitleTextView);
        }
        // getResourceName returns the full package:type/entry name, so the message names the
        // missing ID and not just its integer value.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
