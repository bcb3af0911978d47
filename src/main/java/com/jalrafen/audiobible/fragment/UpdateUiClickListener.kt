/*
 * Wraps a RemotePlaylistsFragment as the grid adapter's OnClickListener, an interface that
 * declares no methods.
 */
package com.jalrafen.audiobible.fragment

class UpdateUiClickListener(val fragment: RemotePlaylistsFragment) :
    RemotePlaylistsFragment.GridAdapter.OnClickListener
