/*
 * Holds the three views of the daily reading card in final fields under a root CardView: two
 * TextViews and a Button. The constructor stores them as given and performs no lookup, so the
 * caller must supply views it has already inflated.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

/**
 * Views of card_daily_reading.xml, as its callers use them; getRoot returns the root CardView.
 */
public final class CardDailyReadingBinding implements ViewBinding {
    @NonNull
    public final CardView rootLayout;

    @NonNull
    public final TextView dailyReadingCardDescriptionTextView;

    @NonNull
    public final Button dailyReadingCardGoButton;

    @NonNull
    public final TextView dailyReadingCardTitleTextView;

    /**
     * The two TextView parameters share a type, so swapping them compiles and binds silently.
     */
    public CardDailyReadingBinding(
            @NonNull CardView rootLayout,
            @NonNull TextView dailyReadingCardDescriptionTextView,
            @NonNull Button dailyReadingCardGoButton,
            @NonNull TextView dailyReadingCardTitleTextView
    ) {
        this.rootLayout = rootLayout;
        this.dailyReadingCardDescriptionTextView = dailyReadingCardDescriptionTextView;
        this.dailyReadingCardGoButton = dailyReadingCardGoButton;
        this.dailyReadingCardTitleTextView = dailyReadingCardTitleTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
