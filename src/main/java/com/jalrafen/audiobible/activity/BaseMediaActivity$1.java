package com.jalrafen.audiobible.activity;

import com.jalrafen.audiobible.util.AnalyticsTracker;

/**
 * A Runnable that reschedules itself every minute and logs a playing event while media is playing.
 */
class BaseMediaActivity$1 implements Runnable {
    public final MediaPlayerActivity   activity;

    public BaseMediaActivity$1(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Reschedules before checking the flag, so the one-minute tick keeps running while paused.
        // Only the logging depends on playing.
        this.activity.handler.postDelayed(this, 60000L);

        if (this.activity.playing) {
            // Falls back to the item's URL when it has no name.
            AnalyticsTracker.getInstance().logEvent(1L, "media player", "playing", this.activity.currentItem.name == null ? this.activity.currentItem.url : this.activity.currentItem.name);
        }
    }
}
