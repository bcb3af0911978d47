package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.fragment.ItemsListAbsFragment;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemsListActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/** The screen a "feed-*" menu action opens, with the extras DynamicMenuActionHandler gives it. */
	static ItemsListActivity openFeed(String feed, FeedType type)
	{
		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ItemsListActivity.class);
		intent.putExtra("feed", Parser.getFeedsUrl() + feed);
		intent.putExtra("title", "Feed");
		intent.putExtra("type", type);
		intent.putExtra("style", "normal");
		intent.putExtra("readability", false);
		return Robolectric.buildActivity(ItemsListActivity.class, intent).setup().get();
	}

	/** The top list of the screen, once filled and laid out. */
	static RecyclerView listOf(ItemsListActivity activity)
	{
		ItemsListAbsFragment fragment = (ItemsListAbsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		BackEndRule.await(() -> fragment.getAdapter() != null);
		RecyclerView list = fragment.getRecyclerView();
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return list;
	}

	/** Waits for the top list of the screen to fill and clicks its first row. */
	static void clickFirstItem(ItemsListActivity activity)
	{
		listOf(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
	}

	@Test
	public void newsItemOpensItsPageAndCategoryItsFeed()
	{
		BackEndRule.startProgram();

		ItemsListActivity news = openFeed("news.json", FeedType.NEWS);
		clickFirstItem(news);
		Intent page = shadowOf(news).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(Parser.getFeedsUrl() + "news/1.html", page.getStringExtra("url"));

		// A category of type "audio" opens its link as a list of audio categories, stacked over the first list.
		ItemsListActivity categories = openFeed("categories.xml", FeedType.MEDIA_AUDIO_CATEGORY);
		clickFirstItem(categories);
		shadowOf(Looper.getMainLooper()).idle();
		ItemsListAbsFragment audio = (ItemsListAbsFragment) categories.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals(1, categories.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(Parser.getFeedsUrl() + "audio.xml", audio.feedUrl);
		assertEquals(FeedType.MEDIA_AUDIO_CATEGORY, audio.feedType);
	}
}
