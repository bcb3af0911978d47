/*
 * Adapter click listener that only holds the fragment, which the adapter's onClick reaches by
 * casting.
 */
package com.jalrafen.audiobible.fragment;

class SectionItemClickListener implements PlaylistsSectionsFragment.PlaylistSectionsAdapter.OnItemClickListener {
    public final PlaylistsSectionsFragment fragment;
    public SectionItemClickListener(PlaylistsSectionsFragment playlistsSectionsFragment) {
        this.fragment = playlistsSectionsFragment;
    }
}
