package unnamed;

import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.util.concurrent.Callable;

/**
 * Installs a downloaded bible item (its local zip file) into the library off the main thread;
 * the result tells whether it was installed. Selectors: 0 BibleDownloader, 2 BibleDownloadCallback,
 * none MainActivity (developer "bibleui"); all do the same.
 */
public final class BibleInstallTask implements Callable<Library.InstallResult>
{
    public final AppContentItem item;
    public final byte selector;

    public BibleInstallTask(AppContentItem item, byte selector)
    {
        this.item = item;
        this.selector = selector;
    }

    public BibleInstallTask(AppContentItem item)
    {
        this(item, (byte) 0);
    }

    @Override
    public Library.InstallResult call()
    {
        final String localFile = item.getLocalFile();
        // An item whose download left no file cannot be installed.
        if (localFile == null)
            return Library.InstallResult.FAILED;
        return Library.get().installBible(localFile);
    }
}
