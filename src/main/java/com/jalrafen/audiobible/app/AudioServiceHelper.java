/*
 * Connects one client to AudioService on behalf of a single source id. connect() registers
 * eventSync on the service's static notifier and binds the service, and onServiceConnected stores
 * the service and tells the listener. load() hands the helper's source id to the service, which
 * lets isLoadedSource() and isPlayingSource() tell whether the service holds this client's audio.
 * unload() and disconnect() undo these steps, and a load() before the connection completes returns
 * false.
 */
package com.jalrafen.audiobible.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class AudioServiceHelper {
    /**
     * Compared with the service's sourceId, ignoring case, to decide whether the loaded audio
     * belongs to this helper.
     */
    public final String sourceId;

    public ServiceConnection serviceConnection;

    // Both do nothing by default; the old menu screen only uses the helper for its loaded check.
    public interface IAudioServiceHelper {
        default void onAudioEvent(String eventType, String sourceId, int position,
                          String title, String sourceUrl, String artist) {}
        default void onConnected() {}
    }

    public IAudioServiceHelper listener;
    public AudioService service;

    public String title;
    public String subtitle;
    public Bundle extras;

    // What load() stored, under the names older callers read: audio type and media category are
    // the analytics category (title), audio id and media key the artist key, audio title the
    // subtitle, media source the source url.
    public String audioType;
    public String audioId;
    public String audioTitle;
    public String mediaCategory;
    public String mediaKey;
    public String mediaSource;

    public AudioServiceHelper(IAudioServiceHelper listener, String sourceId) {
        this.listener = listener;
        this.sourceId = sourceId;
    }

    public final void connect(Context context, IAudioServiceHelper listener) {

        // A second connect() while connected, or a null context, does nothing, so the sync is
        // never registered twice.
        if ((this.serviceConnection != null) || (context == null)) {
            return;
        }

        this.listener = listener;
        // Receive the service's playback events
        AudioService.eventNotifier.addSync(this.eventSync);

        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast works because AudioService returns its local AudioServiceBinder from
                // onBind().
                AudioService audioService = ((AudioService.AudioServiceBinder) service).service;
                AudioServiceHelper.this.service = audioService;
                IAudioServiceHelper listener = AudioServiceHelper.this.listener;
                if (listener != null) {
                    listener.onConnected();
                }
            }
        };

        Intent intent = new Intent(context, AudioService.class);
        context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /** Connects with the listener given at construction. */
    public final void Connect(Context context) {
        connect(context, this.listener);
    }

    /** Disconnects but keeps the listener, so a later Connect() reports to it again. */
    public final void Disconnect(Context context) {
        IAudioServiceHelper listener = this.listener;
        disconnect(context);
        this.listener = listener;
    }

    /** True when the service has this helper's source id loaded. */
    public final boolean isMyAudioTypeLoaded() {
        return isLoadedSource();
    }

    public final void disconnect(Context context) {
        // Does nothing unless connected and given a context; otherwise it drops the service,
        // removes the sync and clears the listener, so no later event reaches the old listener.
        if ((this.serviceConnection != null) && (context != null)) {
            context.unbindService(this.serviceConnection);
            this.serviceConnection = null;
        } else {
            return;
        }
        this.service = null;
        // Remove the event sync so no further events are delivered
        AudioService.eventNotifier.removeSync(this.eventSync);

        if (this.listener != null) {
            this.listener = null;
        }
    }

    public final AudioService.AudioServiceEventSync eventSync = new AudioService.AudioServiceEventSync() {
        @Override
        public void onEvent(String eventType, String sourceId, int position, String title, String sourceUrl, String artist) {
            IAudioServiceHelper listener = AudioServiceHelper.this.listener;
            if (listener != null) {
                listener.onAudioEvent(eventType, sourceId, position, title, sourceUrl, artist);
            }
        }
    };

    public final boolean isPlayingSource(String audioUrl) {
        // A null url never counts as playing; otherwise this helper's source must be loaded, its
        // url must match the service's ignoring case, and the player must be playing.
        return !(audioUrl == null) && isLoadedSource()
                && audioUrl.equalsIgnoreCase(this.service.sourceUrl)
                && this.service.isPlayerPlaying();
    }

    public final boolean isLoadedSource() {
        return ((this.service != null) && (this.service.sourceId.equalsIgnoreCase(this.sourceId)));
    }

    /**
     * Returns false on any exception, including a null service before the connection completes;
     * unload() then clears both the service's source and this helper's fields.
     */
    public final boolean load(String filePath, String sourceUrl, String artist, String title, String subtitle, Bundle extras, boolean autoPlay) {
        try {
            this.service.loadSource(filePath, this.sourceId, sourceUrl, artist, autoPlay);
            this.title = title;
            this.subtitle = subtitle;
            this.extras = extras;
            this.audioType = this.mediaCategory = title;
            this.audioId = this.mediaKey = artist;
            this.audioTitle = subtitle;
            this.mediaSource = sourceUrl;

        } catch (Exception ex) {
            ex.printStackTrace();
            unload();
            return false;
        }
        return true;
    }

    public final void unload() {
        AudioService service = this.service;
        if (service != null) {
            try {
                // Resets the player to idle and empties the service's source fields, so
                // isLoadedSource() becomes false for helpers with a non-empty source id.
                service.mediaPlayer.reset();
            } catch (IllegalStateException ex) {
                service.log.error("unload() called reset() on a released MediaPlayer", ex);
            }
            service.sourceId = "";
            service.sourceUrl = "";
            service.artist = "";
            service.filePath = "";
            service.autoPlay = false;
        }
        this.title = null;
        this.subtitle = null;
        this.extras = null;
        this.audioType = this.mediaCategory = null;
        this.audioId = this.mediaKey = null;
        this.audioTitle = null;
        this.mediaSource = null;
    }
}
