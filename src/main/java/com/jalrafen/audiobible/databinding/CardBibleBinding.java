/*
 * Creates bindings for the Bible card layout. inflate builds the card, optionally adds it to a
 * parent, and hands it to the private bind. bind finds five children below the root: a View, three
 * TextViews and an FSImageView. Only when all five exist does it cast the root to CardView and
 * call the constructor. Otherwise the first absent child ends the search.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.widget.FSImageView;
import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of card_bible.xml, as its callers use them; getRoot returns the root CardView.
 */
public final class CardBibleBinding implements ViewBinding {
    @NonNull
    public final CardView rootLayout;

    @NonNull
    public final View remoteIndicator;

    @NonNull
    public final TextView summary;

    @NonNull
    public final FSImageView thumbnail;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView translation;

    public CardBibleBinding(
            @NonNull CardView rootLayout,
            @NonNull View remoteIndicator,
            @NonNull TextView summary,
            @NonNull FSImageView thumbnail,
            @NonNull TextView title,
            @NonNull TextView translation
    ) {
        this.rootLayout = rootLayout;
        this.remoteIndicator = remoteIndicator;
        this.summary = summary;
        this.thumbnail = thumbnail;
        this.title = title;
        this.translation = translation;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    /**
     * When attachToParent is true, parent must be non-null, because addView is called on it.
     */
    public static CardBibleBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating against parent with attach set to false still builds the root's LayoutParams
        // from its layout_ attributes, while the actual adding is left to the next step.
        View root = inflater.inflate(R.layout.card_bible, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any addView, so a missing child is reported only after the card has
        // already been added to the parent.
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static CardBibleBinding bind(@NonNull View root) {
        int id;
        missingId: {
            id = R.id.remote_indicator;
            // There is no cast here because the field is a plain View, so any view type with this
            // id is accepted.
            View remoteIndicator = ViewBindings.findChildViewById(root, id);
            if (remoteIndicator == null) {
                break missingId;
            }

            id = R.id.summary;
            TextView summary = (TextView) ViewBindings.findChildViewById(root, id);
            if (summary == null) {
                break missingId;
            }

            id = R.id.thumbnail;
            FSImageView thumbnail = (FSImageView) ViewBindings.findChildViewById(root, id);
            if (thumbnail == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = (TextView) ViewBindings.findChildViewById(root, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.translation;
            TextView translation = (TextView) ViewBindings.findChildViewById(root, id);
            if (translation == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the inflated root is not a CardView.
            return new CardBibleBinding((CardView) root, remoteIndicator, summary, thumbnail, title, translation);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
