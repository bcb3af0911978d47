/*
 * Routes a tap on a list tile to the action of the adapter that built the listener. Each
 * constructor stores an adapter, the tile's item and a selector. onClick then switches on the
 * selector alone and casts the adapter and item back to the types that selector implies. The three
 * on-demand selectors hand the item to a callback the adapter exposes, while selector 7 starts an
 * activity itself.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.view.View;

import com.jalrafen.audiobible.activity.ResourceStoreCategoryItemsActivity;
import com.jalrafen.audiobible.data.ondemand.OnDemandEpisode;
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries;
import com.jalrafen.resourcelib.Category;

/**
 * Click on one series, episode or category tile; one constructor per adapter. Selectors:
 * PurchasesAdapter 0, ResultsAdapter 1, EpisodesAdapter 2, CategoriesAdapter
 * (ResourceStoreCategoriesOnlyFragment) 7.
 */
public final class SeriesClickListener implements View.OnClickListener {
    public final Object adapter;
    public final Object item;
    /**
     * Must match the constructor used, because the switch casts the adapter by selector. A
     * PurchasesAdapter stored with selector 1, for example, fails with a ClassCastException on
     * click. Values other than 0, 1, 2 and 7 make a tap do nothing.
     */
    public final byte selector;

    public SeriesClickListener(ResourceStoreCategoriesOnlyFragment.CategoriesAdapter adapter, Category category, byte selector) {
        this.adapter = adapter;
        this.item = category;
        this.selector = selector;
    }

    // --- on-demand adapters: the tapped series or episode goes to the adapter's callback ---
    public SeriesClickListener(OnDemandMyContentFragment.PurchasesAdapter adapter, OnDemandSeries series, byte selector) {
        this.adapter = adapter;
        this.item = series;
        this.selector = selector;
    }

    public SeriesClickListener(OnDemandSearchFragment.ResultsAdapter adapter, OnDemandSeries series, byte selector) {
        this.adapter = adapter;
        this.item = series;
        this.selector = selector;
    }

    public SeriesClickListener(OnDemandSeriesFragment.EpisodesAdapter adapter, OnDemandEpisode episode, byte selector) {
        this.adapter = adapter;
        this.item = episode;
        this.selector = selector;
    }

    @Override
    public void onClick(View view) {
        switch (selector) {
            case 0:
                ((OnDemandMyContentFragment.PurchasesAdapter) adapter).getOnSeriesClick().invoke(item);
                break;
            case 1:
                ((OnDemandSearchFragment.ResultsAdapter) adapter).getOnSeriesClick().invoke(item);
                break;
            // Episodes go through the adapter's listener rather than an onSeriesClick callback;
            // item here is the OnDemandEpisode from the episode constructor.
            case 2:
                ((OnDemandSeriesFragment.EpisodesAdapter) adapter).getListener().invoke(item);
                break;
            case 7: {
                // A category banner opens that category's items.
                Category category = (Category) item;
                Intent intent = new Intent(view.getContext(), ResourceStoreCategoryItemsActivity.class);
                // The category name is put under both extras, so the opened screen receives the
                // same string as its category and as its title.
                intent.putExtra("resourceCategory", category.name);
                intent.putExtra("title", category.name);
                view.getContext().startActivity(intent);
                break;
            }
        }
    }
}
