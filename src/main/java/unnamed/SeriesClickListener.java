/*
 * Runs when fetchSeries finishes loading a live series and then opens that series' screen. The ID
 * comes from the series captured at construction; the loaded argument is not read.
 */
package unnamed;

import android.content.Intent;

import com.jalrafen.audiobible.activity.OnDemandSeriesActivity;
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries;
import com.jalrafen.audiobible.fragment.OnDemandLiveFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Callback of OnDemandCatalog.fetchSeries for a live series tapped in OnDemandLiveFragment
 * (selector 24): once its episodes are loaded the series screen opens.
 */
public final class SeriesClickListener implements Function1<OnDemandSeries, Unit>
{
    public final OnDemandLiveFragment fragment;
    public final OnDemandSeries series;
    public final int selector;

    public SeriesClickListener(OnDemandLiveFragment fragment, OnDemandSeries series, int selector)
    {
        this.fragment = fragment;
        this.series = series;
        this.selector = selector;
    }

    @Override
    public Unit invoke(OnDemandSeries loaded)
    {
        // A detached fragment or a finishing activity drops the result, so no screen starts after
        // the user has left.
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            Intent intent = new Intent(fragment.getActivity(), OnDemandSeriesActivity.class);
            intent.putExtra("ondemandSeriesId", series.getSeriesId());
            fragment.startActivity(intent);
        }
        return Unit.INSTANCE;
    }
}
