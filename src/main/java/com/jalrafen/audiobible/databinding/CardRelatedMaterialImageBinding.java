/*
 * Binds the related-material image card. inflate builds R.layout.card_related_material_image, and
 * bind finds an ImageView and a TextView under the root and passes them, with the root cast to
 * CardView, to the constructor. A missing child is reported through ViewBindingErrors and no
 * binding is built, and inflate returns whatever bind returns.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of card_related_material_image.xml, as its callers use them; getRoot returns the root CardView.
 */
public final class CardRelatedMaterialImageBinding implements ViewBinding {
    @NonNull
    public final CardView rootLayout;

    @NonNull
    public final ImageView relatedMaterialImageCardImageView;

    @NonNull
    public final TextView relatedMaterialImageCardTextView;

    public CardRelatedMaterialImageBinding(
            @NonNull CardView rootLayout,
            @NonNull ImageView relatedMaterialImageCardImageView,
            @NonNull TextView relatedMaterialImageCardTextView
    ) {
        this.rootLayout = rootLayout;
        this.relatedMaterialImageCardImageView = relatedMaterialImageCardImageView;
        this.relatedMaterialImageCardTextView = relatedMaterialImageCardTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static CardRelatedMaterialImageBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The parent is given only so the root's layout attributes fit it. With attachToRoot
        // false, the call returns the card root, which bind must have.
        View root = inflater.inflate(R.layout.card_related_material_image, parent, false);
        // This needs a non-null parent when attachToParent is true, because addView is called on
        // parent directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static CardRelatedMaterialImageBinding bind(@NonNull View root) {
        int id;
        // Each lookup first sets id, so after a break id holds the ID that was not found. For
        // example, if the image view is absent, id stays
        // R.id.related_material_image_card_image_view and the text view is never looked up.
        missingId: {
            id = R.id.related_material_image_card_image_view;
            ImageView relatedMaterialImageCardImageView = (ImageView) ViewBindings.findChildViewById(root, id);
            if (relatedMaterialImageCardImageView == null) {
                break missingId;
            }

            id = R.id.related_material_image_card_text_view;
            TextView relatedMaterialImageCardTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (relatedMaterialImageCardTextView == null) {
                break missingId;
            }

            // The root must be a CardView for this cast to succeed. Otherwise a ClassCastException
            // is thrown here.
            return new CardRelatedMaterialImageBinding((CardView) root, relatedMaterialImageCardImageView, relatedMaterialImageCardTextView);
        }
        // Turns the integer ID into its full resource name so the report can say which child was
        // missing.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
