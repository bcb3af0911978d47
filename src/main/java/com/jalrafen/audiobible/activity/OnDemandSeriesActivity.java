/*
 * Looks up the series in the on-demand catalog only to title the screen, then hands the id to the
 * fragment, which shows the series itself.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog;
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries;
import com.jalrafen.audiobible.fragment.OnDemandSeriesFragment;

import org.dortefen.lcmbible.R;

/**
 * Shows one on-demand series (OnDemandSeriesFragment) with its episodes. Extras:
 * "ondemandSeriesId" and optionally "linkToParentSeries"; both are passed on to the fragment.
 */
public class OnDemandSeriesActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = "On Demand Series";
        setContentView(R.layout.activity_generic_fragment);
        setHomeUpEnabled(true);

        // On recreation the fragment manager restores the fragment, so it is added only on a first
        // create.
        if (!isFinishing() && savedInstanceState == null) {
            // A missing id becomes -1. The lookup then finds no series and the title falls back to
            // an empty string, but the fragment is still shown with -1.
            int seriesId = getIntent().getIntExtra("ondemandSeriesId", -1);
            OnDemandSeries series = OnDemandCatalog.INSTANCE.getSeriesById().get(seriesId);
            String title = series != null && series.getTitle() != null ? series.getTitle() : "";

            Bundle args = new Bundle();
            args.putInt("ondemandSeriesId", seriesId);
            args.putBoolean("linkToParentSeries", getIntent().getBooleanExtra("linkToParentSeries", false));
            OnDemandSeriesFragment fragment = new OnDemandSeriesFragment();
            fragment.setArguments(args);
            showFragment(fragment, title, false);
        }
    }
}
