package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.jalrafen.audiobible.data.parser.Parser;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * Runnable built as new TaggedRunnable(owner, tag, (byte) N); the selector chooses the work for
 * each owner. Each owner's cases are kept in their own section.
 */
@SuppressWarnings("rawtypes")
public final class TaggedRunnable implements Runnable
{
    public final Object owner;
    public final String tag;
    public final byte selector;

    public TaggedRunnable(Object owner, String tag, byte selector)
    {
        this.owner = owner;
        this.tag = tag;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            // --- media: Parser.fetchAsync (tag = feed url) ---
            case 8:
                fetchFeed((Parser) owner, tag);
                break;
        }
    }

    // media: the cached copy (if any) is reported first with cached = true, then the fetched feed;
    // nothing is reported once the parser is done. Listeners are called on the main thread.
    private static void fetchFeed(final Parser parser, final String url)
    {
        final Parser.ParserListener listener = parser.listener;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Parser.notifyStarted(listener, parser));

        String cachePath = Parser.cachePathFor(url);
        if (cachePath != null && new File(cachePath).exists())
        {
            try
            {
                final ArrayList cached = parser.loadFeed(new File(cachePath).toURI().toURL(), false);
                if (cached != null && !parser.isDone())
                {
                    handler.post(() -> Parser.notifyResult(listener, parser, cached, true));
                }
            }
            catch (Exception ex)
            {
                parser.log.warn("Unable to read cached feed {}.", url, ex);
            }
        }

        try
        {
            final ArrayList items = parser.loadFeed(new URL(url), true);
            if (!parser.isDone())
            {
                parser.markDone();
                handler.post(() -> Parser.notifyResult(listener, parser, items != null ? items : new ArrayList(), false));
            }
        }
        catch (Exception ex)
        {
            parser.log.error("Unable to load feed {}.", url, ex);
            if (!parser.isDone())
            {
                parser.markDone();
                handler.post(() -> Parser.notifyFailed(listener, parser));
            }
        }
    }
}
