/*
 * Shows one feed category as a four-column Leanback grid and opens whatever the user clicks.
 * onCreate reads the category and its FeedType from the intent, shows a transparent wait overlay
 * with loading set, and fetches the category url through a parser chosen by that type. The final
 * parse result fills a TvItemPresenter adapter, while an empty result or the onParseFinished
 * callback shows the feed error message instead. openItem dispatches by item class: sub-categories
 * start another instance of this activity, news opens a web browser, and audio or video starts the
 * matching playback activity.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.IntentCompat;
import androidx.leanback.widget.ArrayObjectAdapter;

import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.widget.TvItemPresenter;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

import unnamed.ActivityClickListener;

public class TvCategoryActivity extends TvBrowseActivity
{
	public static final int DEFAULT_POSITION = 0;

	/**
	 * Kept so that a clicked sub-category without its own type can inherit this feed's category
	 * item type.
	 */
	public FeedType feedType;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// setupFragment must run before setTitle and the column change, since both need
		// gridFragment to be set.
		setupFragment();

		final CategoryItem category = IntentCompat.getParcelableExtra(getIntent(), "category", CategoryItem.class);
		final FeedType categoryType = IntentCompat.getSerializableExtra(getIntent(), "categoryType", FeedType.class);

		// Without both extras nothing is loaded and the grid stays empty.
		if (category != null && categoryType != null)
		{
			setTitle(category.name);

			if (gridFragment != null)
			{
				gridFragment.getGridPresenter().setNumberOfColumns(4);
			}

			loadBackground(category.posterUrl);
			binding.waitText.setText(null);
			binding.waitText.setVisibility(TextUtils.isEmpty(null) ? View.GONE : View.VISIBLE);
			binding.waitOverlay.setBackgroundColor(Color.TRANSPARENT);
			binding.waitOverlay.setVisibility(View.VISIBLE);

			// This blocks every key but Back through onKeyDown until one of the callbacks below
			// resets it.
			this.loading = true;
			this.feedType = categoryType;

			ParserFactory.createParser(categoryType).fetchAsync(category.url, new Parser.ParserListener()
			{
				private final TvCategoryActivity activity = TvCategoryActivity.this;

				@Override
				public void onParseResult(Parser parser, ArrayList items, boolean continueLoading)
				{
					// Intermediate batches with continueLoading true are ignored; only the last
					// call updates the screen, and not if the activity is finishing.
					if (!continueLoading && !activity.isFinishing())
					{
						activity.binding.waitOverlay.setVisibility(View.GONE);
						activity.loading = false;

						if (items.size() > 0)
						{
							final ArrayObjectAdapter adapter = new ArrayObjectAdapter(new TvItemPresenter(0, false));

							for (Object item : items)
							{
								adapter.add(item);
							}

							setContentAdapter(adapter);
						}
						else
						{
							activity.showMessage(getString(R.string.tv_feed_error), new ActivityClickListener(activity, (byte) 12));
						}
					}
				}

				@Override
				public void onParseFinished(Parser parser)
				{
					if (!activity.isFinishing())
					{
						activity.binding.waitOverlay.setVisibility(View.GONE);
						activity.loading = false;
						activity.showMessage(getString(R.string.tv_feed_error), new ActivityClickListener(activity, (byte) 12));
					}
				}
			});
		}
	}

	@Override
	public final void openItem(Object object)
	{
		if (object instanceof CategoryItem)
		{
			final Intent intent = new Intent(TvCategoryActivity.this, TvCategoryActivity.class);

			CategoryItem category = (CategoryItem) object;
			intent.putExtra("category", category);

			// An UNKNOWN type falls back to this feed's getCategoryItemType, so nested categories
			// still get a known parser type.
			if (category.feedType != FeedType.UNKNOWN)
			{
				intent.putExtra("categoryType", category.feedType);
			}
			else
			{
				intent.putExtra("categoryType", feedType.getCategoryItemType());
			}

			startActivity(intent);
		}
		else if (object instanceof NewsItem)
		{
			final Intent intent = new Intent(TvCategoryActivity.this, TvWebBrowserActivity.class);
			intent.putExtra("url", ((NewsItem) object).url);
			startActivity(intent);
		}
		else if (object instanceof MediaItem)
		{
			MediaItem mediaItem = (MediaItem) object;
			// Media types other than VIDEO and AUDIO are ignored.
			MediaItem.MediaType mediaType = mediaItem.mediaType;

			if (mediaType == MediaItem.MediaType.VIDEO)
			{
				final Intent intent = new Intent(TvCategoryActivity.this, TvVideoPlaybackActivity.class);
				intent.putExtra("mediaItem", mediaItem);
				intent.putExtra("startTimeKey", mediaItem.name);
				startActivity(intent);
			}
			else if (mediaType == MediaItem.MediaType.AUDIO)
			{
				final Intent intent = new Intent(TvCategoryActivity.this, TvAudioPlaybackActivity.class);
				intent.putExtra("startTimeKey", mediaItem.name);
				intent.putExtra("mediaItem", mediaItem);
				startActivity(intent);
			}
		}
	}
}
