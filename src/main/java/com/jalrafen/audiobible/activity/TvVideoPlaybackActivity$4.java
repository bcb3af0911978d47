package com.jalrafen.audiobible.activity;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

final class TvVideoPlaybackActivity$4 extends AbstractDetailsDescriptionPresenter {
    @Override
    public final void onBindDescription(final ViewHolder viewHolder, final Object o) {
        // Shows the row item as text; the controls row is built from mediaItem.name.
        viewHolder.getTitle().setText((String) o);
    }
}
