package com.jalrafen.audiobible.fragment;

import com.jalrafen.audiobible.data.ondemand.OnDemandSeries;
import com.jalrafen.audiobible.util.EventNotifier;

import java.util.List;

import unnamed.SeriesClickAction;

/**
 * Receives the on-demand search results (from a background thread) and shows them in
 * OnDemandSearchFragment's list on the main thread.
 */
public final class SearchResultsCallback {
    public final OnDemandSearchFragment fragment;

    public SearchResultsCallback(OnDemandSearchFragment fragment) {
        this.fragment = fragment;
    }

    public void onResults(final String query, final List<OnDemandSeries> results) {
        EventNotifier.MainHandlerHolder.handler.post(() -> {
            // Results of an older query or for a view that is gone are dropped.
            if (fragment.getBinding() == null || fragment.getContext() == null
                    || !query.equals(fragment.getBinding().editText.getText().toString())) {
                return;
            }
            fragment.getBinding().recyclerView.setAdapter(new OnDemandSearchFragment.ResultsAdapter(
                    fragment.requireContext(), results, new SeriesClickAction(fragment, (byte) 24)));
        });
    }
}
