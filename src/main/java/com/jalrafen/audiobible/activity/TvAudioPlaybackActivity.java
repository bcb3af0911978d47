package com.jalrafen.audiobible.activity;

/**
 * Plays an audio item of a TV feed (extras "mediaItem" and "startTimeKey"). The player screen of
 * TvVideoPlaybackActivity serves audio as well: its placeholder image stands in for the picture.
 */
public class TvAudioPlaybackActivity extends TvVideoPlaybackActivity {
}
