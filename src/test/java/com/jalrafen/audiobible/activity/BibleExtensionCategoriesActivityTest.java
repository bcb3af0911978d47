package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import org.dortefen.lcmbible.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleExtensionCategoriesActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void extensionsOfAVerseAreListedByCategoryAndOneOpensItsWebPage() throws Exception
	{
		BibleTab.install(backEnd);
		// The manager's first check downloads the server's extension package into its database.
		BackEndRule.await(() -> DatabaseUtils.queryNumEntries(
				BibleExtensionManager.getInstance().getDatabase().getReadableDatabase(), "extensions") == 2);

		// Genesis 1:1 (as the side menu sends it): of the two extensions only the one linked to Genesis 1, under its tag.
		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), BibleExtensionCategoriesActivity.class)
				.putExtra("biblePosition", new BiblePosition(0, 0, 0));
		BibleExtensionCategoriesActivity activity = Robolectric.buildActivity(BibleExtensionCategoriesActivity.class, intent).setup().get();
		BackEndRule.await(() -> activity.binding.extensionListView.getAdapter() != null);
		assertEquals(1, activity.allExtensions.length);
		assertEquals(java.util.Set.of("Study"), activity.extensionsBySection.keySet());

		// The category's row opens its list; the list's row opens the extension's web page.
		ListView categories = activity.binding.extensionListView;
		int row = ((SectionedListAdapter) categories.getAdapter()).items.indexOf(
				((SectionedListAdapter) categories.getAdapter()).items.stream().filter(o -> o instanceof SectionedListAdapter.ItemInfo
						&& "Study".equals(((SectionedListAdapter.ItemInfo) o).title)).findFirst().get());
		categories.performItemClick(null, row, categories.getAdapter().getItemId(row));
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(BibleExtensionsListActivity.class.getName(), list.getComponent().getClassName());
		BibleExtensionsListActivity listActivity = Robolectric.buildActivity(BibleExtensionsListActivity.class, list).setup().get();
		ListView extensions = listActivity.findViewById(R.id.extension_list_view);
		assertEquals(1, extensions.getAdapter().getCount());
		extensions.getAdapter().getView(0, null, extensions).performClick();
		Intent web = shadowOf(listActivity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("The creation account", web.getStringExtra("title"));
		assertEquals("http://127.0.0.1:8377/content/kjv_sample.txt", web.getStringExtra("url"));
	}
}
