/*
 * Walks every book of the Bible and lists its standard name when each chapter's audio path
 * resolves, exists on disk and is not an active download, or when completedBooks already contains
 * the book. Names come out in the Bible's book order.
 */
package unnamed;

import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Loads, off the main thread, the standard names of the Bible's books whose chapter audio is on
 * the device (or already known complete) and not being downloaded.
 */
public final class PurchaseStateLoader implements Callable<List<String>>
{
    public final Bible bible;
    public final Set<String> completedBooks;
    public final DownloadService service;

    public PurchaseStateLoader(Bible bible, Set<String> completedBooks, DownloadService service)
    {
        this.bible = bible;
        this.completedBooks = completedBooks;
        this.service = service;
    }

    @Override
    public List<String> call()
    {
        List<String> result = new ArrayList<>();
        for (Book book : bible.getBooks())
        {
            // A book with no chapters stays complete and is listed.
            boolean complete = true;
            for (Chapter chapter : book.getChapters())
            {
                String path = chapter.resolveAudioFile();
                // The first chapter that has no path, is still downloading or has no file ends the
                // check of that book.
                if (path == null || service.isActiveDownload(path) || !new File(path).exists())
                {
                    complete = false;
                    break;
                }
            }
            // completedBooks overrides the file check. For example, a book whose third chapter
            // file is missing is still listed when its name is in the set.
            if (complete || completedBooks.contains(book.standardName))
            {
                result.add(book.standardName);
            }
        }
        return result;
    }
}
