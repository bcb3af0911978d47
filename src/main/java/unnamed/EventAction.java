package unnamed;

import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Event sent to listeners through an EventNotifier.
 */
@SuppressWarnings("rawtypes")
public final class EventAction implements EventNotifier.EventRunner
{
    public final byte selector;

    public EventAction(byte selector)
    {
        this.selector = selector;
    }

    @Override
    public void run(Object sync)
    {
        switch (selector)
        {
            // region BibleExtensionManager (developer "bible")
            case 6:
                // ExtensionListCallback / ExtensionDownloadCallback: the installed extensions changed.
                ((BibleExtensionManager.BibleExtensionEventSync) sync).onChanged();
                break;
            // endregion BibleExtensionManager
        }
    }
}
