/*
 * Playback events CastManager reports for the current cast media.
 */
package com.jalrafen.audiobible.cast;

public interface MediaCastCallbacks
{
    void onError();

    void onMediaLoaded();

    void onPlaying();

    void onPaused();

    void onPlaybackFinished();
}
