package unnamed;

import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Event runner without data. DownloadService (developer "bibleui"): 20 the queue was paused,
 * resumed or a download started; 21 the queue was emptied.
 */
public final class ApiNetworkAuthorizationErrorEvent<T> implements EventNotifier.EventRunner<T>
{
    public final byte selector;

    public ApiNetworkAuthorizationErrorEvent(byte selector)
    {
        this.selector = selector;
    }

    @Override
    public void run(T sync)
    {
        switch (selector)
        {
            // region DownloadService (developer "bibleui")
            case 20:
                ((DownloadService.DownloadServiceEventSync) sync).onQueueEvent(null);
                break;
            case 21:
                ((DownloadService.DownloadServiceEventSync) sync).onQueueEmptied();
                ((DownloadService.DownloadServiceEventSync) sync).onBulkDownloadFinished();
                break;
            // endregion DownloadService
        }
    }
}
