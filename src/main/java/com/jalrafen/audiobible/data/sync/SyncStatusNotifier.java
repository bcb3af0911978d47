/*
 * Announces the start and end of a content sync in two ways. It first sends a local broadcast on
 * the application context, then calls the inherited notifyEvent with a runner that invokes the
 * matching SyncManager.ContentSyncEvent method. The finish notice carries two flags, content
 * updated and playlists updated, both as intent extras and as callback arguments, so receivers and
 * listeners see the same values.
 */
package com.jalrafen.audiobible.data.sync;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

public class SyncStatusNotifier extends EventNotifier<SyncManager.ContentSyncEvent> {
	public void notifyContentSyncStarted()
	{
		Intent intent = new Intent("ContentSyncStartedNotification");
		LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

		notifyEvent(new EventRunner<SyncManager.ContentSyncEvent>() {
			@Override
			public void run(SyncManager.ContentSyncEvent sync) {
				sync.onContentSyncStarted();
			}
		});
	}

    /**
     * Both flags are final so the anonymous runner below can capture them.
     */
    public void notifyContentSyncFinished(final boolean bContentUpdated, final boolean bPlaylistsUpdated)
    {
        Intent intent = new Intent("ContentSyncFinishedNotification");
        intent.putExtra("ContentSyncUpdatedField", bContentUpdated);
        intent.putExtra("ContentSyncPlaylistsUpdatedField", bPlaylistsUpdated);

        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent(new EventRunner<SyncManager.ContentSyncEvent>() {
            @Override
            public void run(SyncManager.ContentSyncEvent sync) {
                sync.onContentSyncFinished(bContentUpdated, bPlaylistsUpdated);
            }
        });
    }
}
