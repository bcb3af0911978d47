package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.os.BundleCompat;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.fragment.ItemsListCategoriesFragment;
import com.jalrafen.audiobible.fragment.ItemsListFragment;
import com.jalrafen.audiobible.fragment.StackedItemsListFragment;

import org.dortefen.lcmbible.R;

/**
 * Shows a feed from the menu (extras "feed", "title", "type", "style", "readability") and every
 * feed opened from it, each as a fragment on the stack.
 */
public class ItemsListActivity extends BaseFragmentActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_fragment);

        final Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));

        if (savedInstanceState == null)
        {
            final Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            final Object style = extras.get("style");
            openFeed(intent.getStringExtra("feed"), intent.getStringExtra("title"),
                    BundleCompat.getSerializable(extras, "type", FeedType.class), style != null ? style.toString() : null,
                    intent.getBooleanExtra("readability", false), false);
        }
    }

    /**
     * Sub-category lists are stacked cards, other category lists a grid, and item feeds a list.
     * The style "nes" shows a category list as one column of named sections.
     */
    public void openFeed(final String url, final String name, final FeedType feedType, final String style,
                         final boolean useReadability, final boolean animated)
    {
        if (url == null || feedType == null || feedType == FeedType.UNKNOWN)
        {
            return;
        }

        final Fragment fragment;
        if (feedType == FeedType.SUB_CATEGORIES)
        {
            fragment = new StackedItemsListFragment();
        }
        else if (feedType.isCategoryType())
        {
            fragment = new ItemsListCategoriesFragment();
        }
        else
        {
            fragment = new ItemsListFragment();
        }

        final Bundle args = new Bundle();
        args.putString("feed", url);
        args.putSerializable("feedType", feedType);
        args.putBoolean("readability", useReadability);
        args.putBoolean("displayAsNesStyleCategory", "nes".equals(style));
        fragment.setArguments(args);

        showFragment(fragment, name, animated);
    }
}
