package unnamed;

import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Event runner carrying a file path and a progress value. DownloadService (developer "bibleui"):
 * 7 download progress in percent of the file at the path.
 */
public final class ProgressEvent<T> implements EventNotifier.EventRunner<T>
{
    public final String url;
    public final int progress;
    public final byte selector;

    public ProgressEvent(String url, int progress, byte selector)
    {
        this.url = url;
        this.progress = progress;
        this.selector = selector;
    }

    @Override
    public void run(T sync)
    {
        switch (selector)
        {
            // region DownloadService (developer "bibleui")
            case 7:
                ((DownloadService.DownloadServiceEventSync) sync).onProgressEvent(progress, url);
                break;
            // endregion DownloadService
        }
    }
}
