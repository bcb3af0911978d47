/*
 * Freezes the values of one playback event when it is built, so EventNotifier can replay that same
 * event on each registered listener. run forwards the values to onEvent without changing them.
 */
package unnamed;

import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Delivers one AudioService playback event (type, source and position) to each registered
 * AudioServiceEventSync.
 */
public final class PlaybackEvent implements EventNotifier.EventRunner<AudioService.AudioServiceEventSync>
{
    public final String eventType;
    public final String sourceId;
    public final int position;
    public final String title;
    public final String sourceUrl;
    public final String artist;

    public PlaybackEvent(String eventType, String sourceId, int position, String title, String sourceUrl, String artist)
    {
        this.eventType = eventType;
        this.sourceId = sourceId;
        this.position = position;
        this.title = title;
        this.sourceUrl = sourceUrl;
        this.artist = artist;
    }

    @Override
    public void run(AudioService.AudioServiceEventSync sync)
    {
        // All six values go through in constructor order; this method filters nothing by
        // eventType.
        sync.onEvent(eventType, sourceId, position, title, sourceUrl, artist);
    }
}
