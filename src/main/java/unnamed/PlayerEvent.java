package unnamed;

import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.util.EventNotifier;

import org.slf4j.LoggerFactory;

/**
 * Event runner built as new PlayerEvent((byte) N) for several notifiers, so the listener is
 * taken untyped and cast per selector. Selectors 23 (content loaded) and 24 (loading content)
 * tell ResourceManager listeners that the resources changed. Each owner's cases are kept in their
 * own section.
 */
@SuppressWarnings("rawtypes")
public final class PlayerEvent implements EventNotifier.EventRunner
{
    public final byte selector;

    public PlayerEvent(byte selector)
    {
        this.selector = selector;
    }

    /** Logs an unexpected failure. */
    public static void reportError(String message, Throwable e)
    {
        LoggerFactory.getLogger(PlayerEvent.class).error(message, e);
    }

    @Override
    public void run(Object sync)
    {
        switch (selector)
        {
            // --- ResourceManager ---
            case 23:
            case 24:
                ((ResourceManager.ResourceManagerEventSync) sync).onResourcesChanged();
                break;
            // region player
            // --- PlayerFragment.playerEvents: another player (MediaPlayerActivity) is starting ---
            case 12:
                ((PlayerFragment.PlayerEventSync) sync).onPauseRequested();
                break;
            // endregion
        }
    }
}
