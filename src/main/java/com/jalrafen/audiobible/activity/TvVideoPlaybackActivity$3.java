package com.jalrafen.audiobible.activity;

final class TvVideoPlaybackActivity$3 implements Runnable {
    public final TvVideoPlaybackActivity activity;

    public TvVideoPlaybackActivity$3(final TvVideoPlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final TvVideoPlaybackActivity activity = this.activity;
        // Despite its name, this holds the playback position in ms.
        final long currentMediaItemIndex = activity.player.getCurrentPosition();
        activity.controlsRow.setCurrentPosition((int) currentMediaItemIndex);
        // Reposts itself every 100 ms until the handler is cleared by a pause or in onStop.
        activity.handler.postDelayed(this, 100L);
        // if pending position and over saved, done
        final long pendingPosition = activity.pendingPosition;
        // Ends early once the pending position is beyond the saved start and has been reached. For
        // example, saved 30000 and pending 90000 finish at 90000 ms or later.
        if (pendingPosition > 0L && pendingPosition > activity.savedPosition && currentMediaItemIndex >= pendingPosition) {
            activity.savePosition(0L);
            activity.finish();
        }
    }
}
