package unnamed;

import com.jalrafen.audiobible.data.usercontent.UserContent;

import java.util.Comparator;

/**
 * Comparators built as new BookmarkComparator((byte) N).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class BookmarkComparator implements Comparator
{
    public final byte selector;

    public BookmarkComparator(byte selector)
    {
        this.selector = selector;
    }

    @Override
    public int compare(Object a, Object b)
    {
        switch (selector)
        {
            // region BookmarksActivity {4}, HighlightsActivity {12}, UserNotesActivity {21}
            // (developer "ucui"): the date sort, most recently changed first.
            case 4:
            case 12:
            case 21:
                return Long.compare(((UserContent) b).modified, ((UserContent) a).modified);
            // endregion
            default:
                return 0;
        }
    }
}
