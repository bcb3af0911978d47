package unnamed;

import java.util.Comparator;

import org.json.JSONObject;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.usercontent.UserContent;

/**
 * Sort order of a list, chosen by selector. FSLoginOrgPickerActivity's selector 11 orders
 * organizations by name, ignoring case, so entries of one first letter are adjacent.
 */
public final class BookmarkComparator implements Comparator<Object>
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
            // region Parser.loadFeed (developer "media"): newest feed items first (items without a
            // date follow them, keeping their order)
            case 17:
            {
                FeedItem x = (FeedItem) a, y = (FeedItem) b;
                if (x.pubDate == null || y.pubDate == null)
                    return x.pubDate == null ? (y.pubDate == null ? 0 : 1) : -1;
                return y.pubDate.compareTo(x.pubDate);
            }
            // endregion
            // region BookmarksActivity {4}, HighlightsActivity {12}, UserNotesActivity {21}
            // (developer "ucui"): the date sort, most recently changed first.
            case 4:
            case 12:
            case 21:
                return Long.compare(((UserContent) b).modified, ((UserContent) a).modified);
            // endregion
            // region FSLoginOrgPickerActivity (developer "loginui")
            case 11:
                return ((JSONObject) a).optString("name").compareToIgnoreCase(((JSONObject) b).optString("name"));
            // endregion FSLoginOrgPickerActivity
        }
        return 0;
    }
}
