/*
 * Forwards one of two library events to the Library.LibraryEventSync it is given. The selector is
 * fixed at construction and decides which callback is called.
 */
package unnamed;

import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Library events: selector 26 the list of Bibles changed, 27 a Bible was selected.
 */
public final class ErrorReporter implements EventNotifier.EventRunner<Library.LibraryEventSync>
{
    public final byte selector;

    public ErrorReporter(byte selector)
    {
        this.selector = selector;
    }

    @Override
    public void run(Library.LibraryEventSync sync)
    {
        // Any selector other than 26 or 27 calls nothing.
        switch (selector)
        {
            case 26:
                sync.onBibleListChanged();
                break;
            case 27:
                sync.onBibleSelected();
                break;
        }
    }
}
