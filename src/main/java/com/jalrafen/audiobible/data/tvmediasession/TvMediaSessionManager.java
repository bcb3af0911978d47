/*
 * Publishes playback state and title and artist metadata to an Android MediaSession held in the
 * public session field. Each method does nothing while session is null. Deactivating also
 * publishes STATE_NONE with no actions. shutdown deactivates the session before it releases it and
 * clears the field.
 */
package com.jalrafen.audiobible.data.tvmediasession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import com.jalrafen.audiobible.manager.IManager;

public class TvMediaSessionManager implements IManager
{
    public final Context context;
    public MediaSession session;

    public TvMediaSessionManager(Context context)
    {
        super();
        this.context = context;
    }

    @Override
    public final boolean isInitialized()
    {
        // Always true; the constructor only stores the context.
        return true;
    }

    @Override
    public final void postInitialize()
    {

    }

    @Override
    public final void shutdown()
    {
        setActive(false);

        if (session != null) {
            session.release();
            session = null;
        }
    }

    public final void setActive(boolean active)
    {
        if (session != null) {
            session.setActive(active);

            // Reads the session's own state after the call, so STATE_NONE is published whenever
            // the session ends up inactive.
            if (!session.isActive()) {
                updatePlaybackState(PlaybackState.STATE_NONE, 0);
            }
        }
    }

    public final void updatePlaybackState(int playbackState, long actions)
    {
        if (session == null) {
            return;
        }

        // Position is fixed at 0 and speed at 1, so the state carries no progress through the
        // track.
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder().setActions(actions).setState(playbackState, 0, 1);
        session.setPlaybackState(stateBuilder.build());
    }

    public final void updateMetadata(String title, String artist)
    {
        if (session == null) {
            return;
        }

        final MediaMetadata.Builder metadataBuilder    = new MediaMetadata.Builder();
        // The bitmap is decoded again from this resource id on every call.
        final Bitmap                logo               = BitmapFactory.decodeResource(context.getResources(), 2131231057);

        // Title and artist each go under both the display key and the plain key.
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, artist);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, logo);

        session.setMetadata(metadataBuilder.build());
    }

    @Override
    public final void doUpdate()
    {

    }

    public static class TvMediaSessionCallback extends MediaSession.Callback { }
}
