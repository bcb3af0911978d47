/*
 * Callbacks through which resource screens learn of resource, item, audio-state, service-readiness
 * and completed-download changes.
 */
package com.jalrafen.audiobible.data.resources;

import com.jalrafen.resourcelib.ExternalResource;

public interface IResourceUpdater {
    void onResourcesUpdated();
    void onItemsChanged();
    void onAudioStateChanged();
    void onServiceReady();
    void onResourceDownloaded(ExternalResource resource);
}
