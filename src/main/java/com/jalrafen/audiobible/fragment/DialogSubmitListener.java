package com.jalrafen.audiobible.fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.data.ondemand.OnDemandSeries;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import unnamed.SeriesClickAction;

/**
 * Callback of OnDemandCatalog.add for OnDemandSeriesFragment: once the series' episodes are
 * loaded they are listed in the fragment's recycler view.
 */
public final class DialogSubmitListener implements Function1<OnDemandSeries, Unit> {
    public final OnDemandSeriesFragment fragment;
    public final RecyclerView recyclerView;

    public DialogSubmitListener(OnDemandSeriesFragment fragment, RecyclerView recyclerView) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
    }

    @Override
    public Unit invoke(OnDemandSeries series) {
        // The view may be gone by the time the episodes arrive.
        if (fragment.getBinding() == null || fragment.getContext() == null) {
            return Unit.INSTANCE;
        }
        List<?> episodes = series.getEpisodes() != null ? series.getEpisodes() : Collections.emptyList();
        recyclerView.setAdapter(new OnDemandSeriesFragment.EpisodesAdapter(fragment.requireContext(), episodes,
                new SeriesClickAction(fragment, (byte) 24)));
        return Unit.INSTANCE;
    }
}
