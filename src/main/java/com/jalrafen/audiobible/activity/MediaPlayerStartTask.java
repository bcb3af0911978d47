package com.jalrafen.audiobible.activity;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.MediaItem;

import java.util.ArrayList;

/**
 * First start of MediaPlayerActivity's playback, queued when the player service connects: builds
 * the playlist (the item's preroll, if it has one, then the item itself with its captions) and
 * then, on the UI thread, marks the screen as started and prepares the first entry.
 */
public class MediaPlayerStartTask implements Runnable {

    public final MediaPlayerActivity activity;

    public MediaPlayerStartTask(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MediaItem item = activity.currentItem;
        final ArrayList entries = new ArrayList();
        if (item != null) {
            if (!TextUtils.isEmpty(item.prerollUrl)) {
                MediaPlayerActivity.MediaPlaylistEntry preroll = new MediaPlayerActivity.MediaPlaylistEntry();
                preroll.url = item.prerollUrl;
                preroll.preroll = true;
                entries.add(preroll);
            }
            if (!TextUtils.isEmpty(item.url)) {
                MediaPlayerActivity.MediaPlaylistEntry entry = new MediaPlayerActivity.MediaPlaylistEntry();
                entry.url = item.url;
                entry.subtitleUrl = !TextUtils.isEmpty(item.captionUrl) ? item.captionUrl : item.closedCaptionsUrl;
                entries.add(entry);
            }
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing())
                    return;
                activity.playlistEntries = entries;
                activity.playlistIndex = 0;
                activity.resumed = true;
                // An empty playlist finishes the screen.
                activity.advanceOrFinish();
            }
        });
    }
}
