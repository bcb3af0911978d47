package unnamed;

import com.jalrafen.audiobible.data.parser.item.FeedItem;

import java.util.Comparator;

/**
 * Comparator built as new BookmarkComparator((byte) N); the selector chooses what is compared for
 * each owner. Each owner's cases are kept in their own section.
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
            // --- media: Parser.loadFeed, newest feed items first (items without a date keep their order) ---
            case 17:
            {
                FeedItem x = (FeedItem) a, y = (FeedItem) b;
                return x.pubDate == null || y.pubDate == null ? 0 : y.pubDate.compareTo(x.pubDate);
            }
        }
        return 0;
    }
}
