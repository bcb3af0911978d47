package com.jalrafen.audiobible.activity;

import android.view.View;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

import org.dortefen.lcmbible.R;

/**
 * Controls row presenter that also hides the current-time label when the media is live or has no
 * known duration.
 */
final class TvVideoPlaybackActivity$5 extends PlaybackControlsRowPresenter {
    public final TvVideoPlaybackActivity activity;
    
    public TvVideoPlaybackActivity$5(final TvVideoPlaybackActivity activity, final Presenter presenter) {
        super((AbstractDetailsDescriptionPresenter)presenter);
        this.activity = activity;
    }
    
    @Override
    protected final void onRowViewAttachedToWindow(final RowPresenter.ViewHolder viewHolder) {
        super.onRowViewAttachedToWindow(viewHolder);
        // hide current time when not seekable
        if (!this.activity.isPlayerReady()) {
            // findViewById searches the whole activity, so the first view with this ID is the one
            // hidden.
            this.activity.findViewById(R.id.current_time).setVisibility(View.INVISIBLE);
        }
    }
}
