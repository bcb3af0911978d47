package unnamed;

import com.jalrafen.audiobible.data.usercontent.UserContentHelper;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Event runner carrying one string. UserContentManager's selectors pass a playlist uuid: 7 a
 * playlist was saved, 8 a playlist was removed. MessagingManager.ProviderEvents' selector 4 passes
 * a messaging provider error.
 */
public final class ProviderErrorEvent<T> implements EventNotifier.EventRunner<T>
{
    public final String value;
    public final byte selector;

    public ProviderErrorEvent(String value, byte selector)
    {
        this.value = value;
        this.selector = selector;
    }

    @Override
    public void run(T sync)
    {
        switch (selector)
        {
            // region DownloadService (developer "bibleui"): 0 queued, 1 finished (file path), 2 failed (message)
            case 0:
                ((com.jalrafen.audiobible.app.DownloadService.DownloadServiceEventSync) sync).onDownloadStarted(value);
                break;
            case 1:
                ((com.jalrafen.audiobible.app.DownloadService.DownloadServiceEventSync) sync).onFileEvent(value);
                ((com.jalrafen.audiobible.app.DownloadService.DownloadServiceEventSync) sync).onDownloadComplete(value);
                ((com.jalrafen.audiobible.app.DownloadService.DownloadServiceEventSync) sync).onDownloadFinished(value);
                break;
            case 2:
                ((com.jalrafen.audiobible.app.DownloadService.DownloadServiceEventSync) sync).onFailed(value);
                break;
            // endregion DownloadService
            // region UserContentManager
            case 7:
                ((UserContentHelper.UserContentEventSync) sync).onTagAdded(value);
                break;
            case 8:
                ((UserContentHelper.UserContentEventSync) sync).onTagRemoved(value);
                break;
            // endregion UserContentManager

            // region MessagingManager.ProviderEvents (developer "loginui")
            case 4:
                // The messaging provider reported an error.
                ((com.jalrafen.audiobible.messaging.MessagingManagerHelper.MessagingManagerEventSync) sync).onTopicRemoved(value);
                break;
            // endregion MessagingManager.ProviderEvents
        }
    }
}
