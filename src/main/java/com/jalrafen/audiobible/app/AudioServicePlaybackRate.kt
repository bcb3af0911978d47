/*
 * Pairs a media id with a playback rate, both fixed at construction.
 */
package com.jalrafen.audiobible.app

class AudioServicePlaybackRate(val mediaId: String, val rate: Float)
