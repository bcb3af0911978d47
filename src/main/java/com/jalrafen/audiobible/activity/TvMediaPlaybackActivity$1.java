package com.jalrafen.audiobible.activity;

import com.jalrafen.audiobible.util.AnalyticsTracker;

/**
 * Minute ticker for playback analytics.
 */
class TvMediaPlaybackActivity$1 implements Runnable {

	public final TvMediaPlaybackActivity activity;

	public TvMediaPlaybackActivity$1(TvMediaPlaybackActivity mediaPlaybackActivity) {
		this.activity = mediaPlaybackActivity;
	}

	@Override
	public final void run() {
		TvMediaPlaybackActivity mediaPlaybackActivity = this.activity;
		// Reposted first, every 60000 ms (one minute), so ticking continues while playback is
		// paused.
		mediaPlaybackActivity.playbackHandler.postDelayed(this, 60000L);

		// Only ticks that land while playing count. Each one adds a minute and logs a value of 1.
		if(mediaPlaybackActivity.isPlaying) {
			mediaPlaybackActivity.playedMinutes++;
			AnalyticsTracker.getInstance().logEvent(1L, "media player", "playing", mediaPlaybackActivity.mediaId);
		}
	}
}
