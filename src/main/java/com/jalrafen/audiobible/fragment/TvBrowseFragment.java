package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;

import org.dortefen.lcmbible.R;

import unnamed.AdapterUpdateListener;

/**
 * Leanback browse screen that hides its title once its view exists. It also installs a
 * focus-search listener, built from an AdapterUpdateListener with selector 20 and this fragment,
 * on the browse frame.
 */
public class TvBrowseFragment extends BrowseSupportFragment {
	public static final int DEFAULT_ITEM_INDEX = 0;

    public Button focusButton;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showTitle(false);

        BrowseFrameLayout frameLayout = view.findViewById(R.id.browse_frame);

        // When the layout has no browse_frame, no focus-search listener is installed.
        if (frameLayout != null)
            frameLayout.setOnFocusSearchListener(new AdapterUpdateListener(this, (byte) 20));
    }
}
