/*
 * Base for TV playback screens. It requests media audio focus in onStart and gives it up in
 * onStop, reporting changes through two overridable hooks, and it keeps the screen on between
 * onResume and onPause. It builds media3 media sources from a URI, choosing SmoothStreaming, DASH,
 * HLS or progressive loading, and merges sidecar subtitle files beside the main source. A per-item
 * playback position is loaded from and stored in UserSettings under a key taken from the launching
 * intent. A minute ticker counts played minutes for analytics, and onDestroy reports the total
 * once playback has completed.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleExtractor;

import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.fragment.TvBibleFragment;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.google.common.collect.ImmutableList;


import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import unnamed.AppLanguageChangedEvent;
import unnamed.AppLogger;

public abstract class TvMediaPlaybackActivity extends TvActivity implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * Bound to the main looper and created in onCreate, so the minute ticker can only be posted
	 * after onCreate has run.
	 */
	public Handler playbackHandler;
	public Runnable progressTicker;

	public AudioFocusRequest audioFocusRequest;
	public String mediaKey;
	public String mediaId;

	/**
	 * restorePosition reads a stored position only while pendingPosition and savedPosition are
	 * both zero or less.
	 */
	public long pendingPosition;
	public long savedPosition;
	/**
	 * Grows by one for each ticker run that finds isPlaying set.
	 */
	public long playedMinutes;

	public boolean playbackCompleted = false;
	public boolean isPlaying = false;

	/**
	 * Hooks for subclasses; the base versions only log. onStop calls onAudioFocusLost even when
	 * focus was never granted, so an override must cope with a loss that has no earlier gain.
	 */
	public void onAudioFocusGained() {
		Log.w(this.getClass().toString(), "*******  onAudioFocusGained");
	}

	public void onAudioFocusLost() {
		Log.w(this.getClass().toString(), "*******  onAudioFocusLost");
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		Log.w(this.getClass().toString(), "*******  onAudioFocusChange: " + focusChange);

		// Transient gains count as full gains. Every kind of loss, including one where ducking
		// would be allowed, counts as a full loss. Any other code is only logged.
		switch(focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				this.onAudioFocusGained();
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				this.onAudioFocusLost();
				break;
		}
	}

	// activity override
	@Override // android.app.Activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(this.getClass().toString(), "*******  onCreate");
		// Posts an AppLanguageChangedEvent through TvBibleFragment's shared notifier each time a
		// playback screen is created.
		TvBibleFragment.eventNotifier.notifyEvent(new AppLanguageChangedEvent((byte) 2));

		this.playbackHandler = new Handler(Looper.getMainLooper());
	}

	@Override // android.app.Activity
	public final void onDestroy() {
		super.onDestroy();
		Log.w(this.getClass().toString(), "*******  onDestroy");

		// The finished event carries the total of counted minutes and is sent only when
		// playbackCompleted was set. Clearing isPlaying afterwards stops any ticker run that still
		// fires from counting more minutes.
		if(playbackCompleted) {
			AnalyticsTracker.getInstance().logEvent(playedMinutes, "media player", "finished", mediaId);
		}
		isPlaying = false;
	}

	@Override // android.app.Activity
	public void onPause() {
		super.onPause();
		Log.w(this.getClass().toString(), "*******  onPause");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override // android.app.Activity
	public void onResume() {
		super.onResume();
		Log.w(this.getClass().toString(), "*******   onResume");
		// The keep-screen-on flag is held only while the activity is in the foreground, from
		// onResume until onPause clears it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override // android.app.Activity
	public void onStart() {
		super.onStart();
		Log.w(this.getClass().toString(), "*******   onStart");

		Log.w(this.getClass().toString(), "*******   requestAudioFocus");

		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

		// The request is kept in a field because abandoning focus in onStop needs the same request
		// object.
		this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).setOnAudioFocusChangeListener(this).build();

		int result = am.requestAudioFocus(this.audioFocusRequest);

		// A granted request calls the gain hook at once; any other result is treated as a loss.
		if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			this.onAudioFocusGained();
		} else {
			this.onAudioFocusLost();
		}
	}

	@Override // android.app.Activity
	public void onStop() {
		super.onStop();
		Log.w(this.getClass().toString(), "*******  onStop");

		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Focus is abandoned only if onStart built a request, but the loss hook runs in either
		// case.
		if(this.audioFocusRequest != null) {
			am.abandonAudioFocusRequest(this.audioFocusRequest);
		}
		this.onAudioFocusLost();
	}

	// internal methods

	public static String resolveRedirects(String sourceUrl) {
		// Follows 301 and 302 answers by hand, one request per hop, and returns the first URL that
		// answers with any other status. Other redirect codes such as 307 count as final. A
		// relative Location is joined to the current URL's scheme and host before it is requested.
		// Any exception ends the walk and returns the URL reached so far, including an exception
		// from doing network I/O on the main thread.
		try {
			while (true) {
				HttpURLConnection conn = (HttpURLConnection) new URL(sourceUrl).openConnection();
				try {
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					conn.setInstanceFollowRedirects(false);
					conn.setRequestProperty("User-Agent", "Mozilla/5.0...");

					int status = conn.getResponseCode();

					if (status == 301 /*MOVED_PERM*/ || status == 302 /*MOVED_TEMP*/) {
						// The Location value is resolved against the current URL
						// so relative locations work.
						String newUrl = conn.getHeaderField("Location");

						// open the new connection again
						sourceUrl = new URL(new URL(sourceUrl), newUrl).toExternalForm();
					}
					else {
						return sourceUrl;
					}
				} finally {
					// Every hop's connection is disconnected, including the one whose URL is
					// returned.
					conn.disconnect();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return sourceUrl;
		}
	}

	/**
	 * When streaming is set, a bandwidth meter listens to every transfer so adaptive sources can
	 * choose bitrates from measured throughput; otherwise the listener is null. Wrapping the HTTP
	 * factory in DefaultDataSource.Factory lets the same factory also read local file, asset and
	 * content URIs. Allowing cross-protocol redirects lets a request move between HTTP and HTTPS.
	 */
	public final DefaultDataSource.Factory createDataSourceFactory(boolean streaming) {
		DefaultBandwidthMeter bandwidthMeter = streaming ? new DefaultBandwidthMeter.Builder(this).build() : null;

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setUserAgent(Util.getUserAgent(this, "AudioBible"));
        dataSourceFactory.setAllowCrossProtocolRedirects(true);
		dataSourceFactory.setTransferListener(bandwidthMeter);

		return new DefaultDataSource.Factory(this, dataSourceFactory);
	}

	public final BaseMediaSource createMediaSource(Uri uri, List<MediaItem.SubtitleConfiguration> subtitleConfigurations) {
		// subtitleConfigurations must not be null, because every branch copies it into an
		// ImmutableList; an empty list adds no subtitles. inferContentType looks at the URI's
		// path, and the m3u text test below runs only when it finds no known format.
		int type = Util.inferContentType(uri);
		// URLs mentioning m3u are played as HLS playlists
		if (type == C.TYPE_OTHER && uri.toString().toLowerCase().contains("m3u")) {
			type = C.TYPE_HLS;
		}
		BaseMediaSource mediaSource;

		switch (type) {
			case C.TYPE_SS:
			{
				// For SmoothStreaming and DASH, media chunks load through the metered factory
				// while the manifest loads through an unmetered one. HLS and progressive loading
				// use one metered factory for everything.
				SsMediaSource.Factory ssMediaSourceFactory = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(this.createDataSourceFactory(true)), this.createDataSourceFactory(false));

                MediaItem.Builder builder = new MediaItem.Builder();
                builder.setUri(uri);
                builder.setSubtitleConfigurations(ImmutableList.copyOf(subtitleConfigurations));
                mediaSource = ssMediaSourceFactory.createMediaSource(builder.build());
			}
			break;

			case C.TYPE_DASH:
			{
                DashMediaSource.Factory dashMediaSourceFactory = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(this.createDataSourceFactory(true)), this.createDataSourceFactory(false));

                MediaItem.Builder builder = new MediaItem.Builder();
                builder.setUri(uri);
                builder.setSubtitleConfigurations(ImmutableList.copyOf(subtitleConfigurations));
                mediaSource = dashMediaSourceFactory.createMediaSource(builder.build());
			}
			break;

			case C.TYPE_HLS:
			{
                HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(this.createDataSourceFactory(true));

                MediaItem.Builder builder = new MediaItem.Builder();
                builder.setUri(uri);
                builder.setSubtitleConfigurations(ImmutableList.copyOf(subtitleConfigurations));
                mediaSource = hlsMediaSourceFactory.createMediaSource(builder.build());
			}
			break;

			case C.TYPE_OTHER:
			{
                ProgressiveMediaSource.Factory progressiveFactory = new ProgressiveMediaSource.Factory(this.createDataSourceFactory(true), new DefaultExtractorsFactory());

                MediaItem.Builder builder = new MediaItem.Builder();
                builder.setUri(uri);
                builder.setSubtitleConfigurations(ImmutableList.copyOf(subtitleConfigurations));
                mediaSource = progressiveFactory.createMediaSource(builder.build());
			}
			break;

			// Any other inferred type, such as RTSP, is reported and gives null. A null source
			// also skips the subtitle loop, so callers must handle a null result.
			default:
				AppLogger.reportError("Unsupported type: " + type);
				mediaSource = null;
				break;
		}

		// The type factories load the media alone: each sidecar subtitle file is merged in beside it,
		// parsed as it loads.
		for (int i = 0; mediaSource != null && i < subtitleConfigurations.size(); i++) {
			// Each pass wraps the result so far, so with two entries the source becomes a merge of
			// (main plus first subtitle) with the second subtitle. Subtitle files load through an
			// unmetered factory, and each is parsed by a SubtitleExtractor built for its own
			// format.
			MediaItem.SubtitleConfiguration subtitles = subtitleConfigurations.get(i);
			Format format = new Format.Builder().setSampleMimeType(subtitles.mimeType).setLanguage(subtitles.language)
					.setSelectionFlags(subtitles.selectionFlags).build();
			ProgressiveMediaSource.Factory subtitleFactory = new ProgressiveMediaSource.Factory(createDataSourceFactory(false),
					() -> new Extractor[]{new SubtitleExtractor(new DefaultSubtitleParserFactory().create(format), format)});
			mediaSource = new MergingMediaSource(mediaSource, subtitleFactory.createMediaSource(MediaItem.fromUri(subtitles.uri)));
		}

		return mediaSource;
	}

	/**
	 * Reads storage only when no position is set yet, so a position already held in memory is
	 * never overwritten. With a startTimeKey extra of abc, the stored key is __MPMediaKey:abc__,
	 * and a missing entry gives 0. With no extra, mediaKey stays empty and savePosition does
	 * nothing.
	 */
	public final void restorePosition() {
		if(this.savedPosition <= 0 && this.pendingPosition <= 0) {

			this.mediaKey = this.getIntent().getStringExtra("startTimeKey");

			if(!TextUtils.isEmpty(this.mediaKey)) {
				this.mediaKey = "__MPMediaKey:" + this.mediaKey + "__";
				this.savedPosition = UserSettings.getLong(this.mediaKey, 0L);
			}
		}
	}

	/**
	 * Writes only under the key built by restorePosition, so calls made before it, or for media
	 * launched without a key, are ignored.
	 */
	public final void savePosition(long position) {
		if(!TextUtils.isEmpty(this.mediaKey)) {
			UserSettings.setLong(this.mediaKey, position);
		}
	}

	/**
	 * Counts played minutes for the activity it holds, using that activity's playbackHandler.
	 */
	static class PlaybackMinuteTicker implements Runnable {

		public final TvMediaPlaybackActivity activity;

		public PlaybackMinuteTicker(TvMediaPlaybackActivity mediaPlaybackActivity) {
			this.activity = mediaPlaybackActivity;
		}

		@Override
		public final void run() {
			TvMediaPlaybackActivity mediaPlaybackActivity = this.activity;
			// Reposts itself for one minute later before checking anything, so once posted it runs
			// every minute, paused or not, until its callbacks are removed from playbackHandler.
			// Only runs that find isPlaying set add a minute and log a one-minute playing event.
			mediaPlaybackActivity.playbackHandler.postDelayed(this, 60000L);

			if(mediaPlaybackActivity.isPlaying) {
				mediaPlaybackActivity.playedMinutes++;
				AnalyticsTracker.getInstance().logEvent(1L, "media player", "playing", mediaPlaybackActivity.mediaId);
			}
		}
	}
}
