/*
 * Base for list fragments that fetch a feed, show its items through an adapter supplied by a
 * subclass and route item taps. onCreate reads the feed URL, feed type and display flags from the
 * arguments. onViewCreated either starts an asynchronous parse or, when items survived from an
 * earlier view, builds the adapter straight away. The parser reports back through onParseComplete
 * or onParseFailed, and a parser still running is marked done when a new fetch starts or the view
 * is destroyed. onFeedItemClicked opens a web page, the media player, a playlist, another feed, or
 * the store or schedule screen, depending on the item's class and fields.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.os.BundleCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.activity.ItemsListActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.ResourceStoreActivity;
import com.jalrafen.audiobible.activity.ScheduleActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.ThreadUtils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.OpenFeedTask;

public abstract class ItemsListAbsFragment extends CardListFragment implements Parser.ParserListener
{
    public final Logger log = LoggerFactory.getLogger(ItemsListAbsFragment.class);

    public String feedUrl;
    /**
     * Non-null only while a fetch is in flight; both parser callbacks clear it.
     */
    public Parser parser;
    /**
     * Kept across view recreation, so a returning view reuses the parsed list instead of fetching
     * again.
     */
    public ArrayList items;

    public FeedType feedType;
    public boolean useReadability;
    public boolean displayAsNesStyleCategory;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // Without arguments, feedUrl and feedType stay null, so onViewCreated never fetches.
        if (b == null)
        {
            return;
        }

        feedUrl = b.getString("feed");
        feedType = BundleCompat.getSerializable(b, "feedType", FeedType.class);
        useReadability = b.getBoolean("readability");
        displayAsNesStyleCategory = b.getBoolean("displayAsNesStyleCategory");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // A fetch needs no saved items, a URL and a known feed type; if any of these is missing
        // and there are no items, the list is left without an adapter.
        if (items == null && feedUrl != null && feedType != null && feedType != FeedType.UNKNOWN)
        {
            if (parser != null)
            {
                // An earlier parser is marked done before it is replaced, so only the newest fetch
                // is active.
                parser.markDone();
            }
            parser = ParserFactory.createParser(feedType);
            parser.fetchAsync(feedUrl, this);
        }
        else if (items != null)
        {
            setAdapter(createAdapter(items));
        }
    }

    public abstract RecyclerView.Adapter createAdapter(ArrayList<FeedItem> items);

    public void onFeedItemClicked(FeedItem item)
    {
        // The branches are checked in order, so only non-video news opens in the web screen, and a
        // playlist category is handled before the feed-type check.
        if (item instanceof NewsItem && ((NewsItem) item).mediaType != MediaItem.MediaType.VIDEO)
        {
            Intent i = new Intent(getActivity(), WebActivity.class);
            i.putExtra("title", item.name);
            i.putExtra("url", item.url);
            i.putExtra("useReadability", useReadability);
            startActivity(i);
            AnalyticsTracker.getInstance().logEvent(0, "media", "news", item.name);
        }
        else if (item instanceof MediaItem)
        {
            Intent i = new Intent(getActivity(), MediaPlayerActivity.class);
            i.putExtra("mediaItem", (MediaItem) item);
            // The item's name is passed as the key under which the player looks up a start time.
            i.putExtra("startTimeKey", item.name);
            startActivity(i);
            AnalyticsTracker.getInstance().logEvent(0, "media", "play", item.name);
        }
        else if (item instanceof CategoryItem && ((CategoryItem) item).isPlaylist)
        {
            CategoryItem categoryItem = (CategoryItem) item;
            openPlaylist(categoryItem.playlistUUID, item.url);
            AnalyticsTracker.getInstance().logEvent(0, "media", "playlist", item.name);
        }
        else if (item instanceof CategoryItem && ((CategoryItem) item).feedType != FeedType.UNKNOWN)
        {
            FeedType type = ((CategoryItem) item).feedType;
            if (type == FeedType.STORE)
            {
                Intent intent = new Intent(getActivity(), ResourceStoreActivity.class);
                startActivity(intent);
            }
            else
            {
                ((ItemsListActivity) requireActivity()).openFeed(item.url, item.name, ((CategoryItem) item).feedType, null, useReadability, true);
                AnalyticsTracker.getInstance().logEvent(0, "media", "feed", item.name);
            }
        }
        else if (item instanceof CategoryItem)
        {
            // Categories without their own feed type take the item type derived from this list's
            // feedType.
            FeedType supportFeedType = feedType.getCategoryItemType();
            if (supportFeedType.isScheduleType())
            {
                Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                intent.putExtra("scheduleFeed", item.url);
                intent.putExtra("scheduleFeedName", item.name);
                startActivity(intent);
            }
            else
            {
                ((ItemsListActivity) requireActivity()).openFeed(item.url, item.name, supportFeedType, null, useReadability, true);
                AnalyticsTracker.getInstance().logEvent(0, "media", "feed", item.name);
            }
        }
    }

    public void openPlaylist(String playlistUUID, String playlistName)
    {
        // A playlist the user content manager already holds is opened in MainActivity through the
        // "newPlaylist" action; otherwise a background task is started with the name and UUID.
        if (Managers.get(UserContentManager.class).getPlaylist(playlistUUID) != null)
        {
            Intent intent = new Intent(requireActivity(), MainActivity.class);
            intent.setAction("newPlaylist");
            intent.putExtra("playlistUUID", playlistUUID);
            startActivity(intent);
        }
        else
        {
            ThreadUtils.executeInBackground(new OpenFeedTask(this, playlistName, playlistUUID, (byte) 0));
        }
    }

    @Override
    public void onParseComplete(Parser parser, ArrayList parsedItems, boolean fromCache)
    {
        this.parser = null;

        // items is saved before the activity check, so a parse that finishes while the activity is
        // going away is still reused if the view comes back.
        items = parsedItems;

        if ((getActivity() == null) || (getActivity().isFinishing())) return;

        setAdapter(
                this.createAdapter(parsedItems)
        );
    }

    @Override
    public void onParseFailed(Parser parser)
    {
        // On failure only the parser reference is cleared; items stays null, so the next
        // onViewCreated tries again.
        this.parser = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (parser != null)
        {
            // Marks a fetch that is still running as done when the view goes away.
            parser.markDone();
        }
    }
}
