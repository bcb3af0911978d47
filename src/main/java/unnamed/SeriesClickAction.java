/*
 * Handles a tap on an on-demand list item by its runtime type. A series opens
 * OnDemandSeriesActivity with its ID; an episode with an audio URL opens MediaPlayerActivity with
 * its title and, when present, its captions and image URLs. Every path returns Unit.INSTANCE,
 * Kotlin's value for a function with no result.
 */
package unnamed;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.OnDemandSeriesActivity;
import com.jalrafen.audiobible.data.ondemand.OnDemandEpisode;
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Item callback of the on-demand lists (selector 24, from OnDemandMyContentFragment,
 * OnDemandSearchFragment and OnDemandSeriesFragment): a series opens its series screen, an
 * episode plays in the media player.
 */
public final class SeriesClickAction implements Function1<Object, Unit>
{
    public final Fragment fragment;
    public final byte selector;

    public SeriesClickAction(Fragment fragment, byte selector)
    {
        this.fragment = fragment;
        this.selector = selector;
    }

    @Override
    public Unit invoke(Object item)
    {
        // With no activity the fragment cannot build an Intent, so the tap is dropped.
        if (fragment.getActivity() == null) {
            return Unit.INSTANCE;
        }
        if (item instanceof OnDemandSeries) {
            Intent intent = new Intent(fragment.getActivity(), OnDemandSeriesActivity.class);
            intent.putExtra("ondemandSeriesId", ((OnDemandSeries) item).getSeriesId());
            fragment.startActivity(intent);
        } else if (item instanceof OnDemandEpisode) {
            OnDemandEpisode episode = (OnDemandEpisode) item;
            // An episode without an audio URL, and any item that is neither a series nor an
            // episode, starts nothing.
            if (episode.getAudioUrl() != null) {
                Intent intent = new Intent(fragment.getActivity(), MediaPlayerActivity.class);
                intent.putExtra("audioURL", episode.getAudioUrl().toString());
                intent.putExtra("mediaTitle", episode.title);
                // Captions and image are optional extras, put only when their URL exists since
                // calling toString() on null would throw.
                if (episode.getCaptions() != null) {
                    intent.putExtra("captionsFileURL", episode.getCaptions().toString());
                }
                if (episode.getImageUrl() != null) {
                    intent.putExtra("placeHolderImageURL", episode.getImageUrl().toString());
                }
                fragment.startActivity(intent);
            }
        }
        return Unit.INSTANCE;
    }
}
