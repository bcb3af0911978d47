package com.jalrafen.audiobible.activity;

import com.jalrafen.audiobible.manager.ManagerHelper;

final class TvVideoPlaybackActivity$1 implements ManagerHelper.CallbackUIWithResult {
    public final TvVideoPlaybackActivity activity;

    public TvVideoPlaybackActivity$1(final TvVideoPlaybackActivity tvVideoPlaybackActivity) {
        activity = tvVideoPlaybackActivity;
    }

    @Override
    public void onError(final int i, final String s) {
        // try again next time
        activity.needsRentalCheck = true;
    }

    @Override
    public void onSuccess(final Object result) {
    }
}
