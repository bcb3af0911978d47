/*
 * Checks that the extensions linked to the current verse reach the screen through three steps. The
 * side menu's verse row starts the categories screen, its category row starts the list screen, and
 * the list's row starts the web page with the extension's title and address. After each click the
 * next started intent is read from the shadow of the clicked activity and built into a live
 * activity, so the steps must run in this order.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.fragment.PlayerMenuFragment;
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
		MainActivity main = BibleTab.open(backEnd, new BiblePosition(0, 0, 0)).get();
		// The manager's first check downloads the server's extension package into its database.
		BackEndRule.await(() -> DatabaseUtils.queryNumEntries(
				BibleExtensionManager.getInstance().getDatabase().getReadableDatabase(), "extensions") == 2);

		// The side menu's row of the current verse, Genesis 1:1: of the two extensions only the one linked to Genesis 1, under its tag.
		ListView menu = ((PlayerMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.player_menu_fragment)).mainBinding.playerMenuListView;
		// The verse row is found by title, taken from the position's formal name rather than from
		// a fixed string.
		String verse = new BiblePosition(0, 0, 0).toFormalName();
		// rowOf answers -1 until the row is present, so this waits for the menu to list it.
		BackEndRule.await(() -> rowOf(menu, verse) >= 0);
		// The click passes a null view; the row index and its adapter id are what the list's click
		// handler receives.
		menu.performItemClick(null, rowOf(menu, verse), menu.getItemIdAtPosition(rowOf(menu, verse)));
		Intent intent = shadowOf(main).getNextStartedActivity();
		BibleExtensionCategoriesActivity activity = Robolectric.buildActivity(BibleExtensionCategoriesActivity.class, intent).setup().get();
		BackEndRule.await(() -> activity.binding.extensionListView.getAdapter() != null);
		// Only one of the two stored extensions is expected for this verse, and it sits in a
		// single section named Study.
		assertEquals(1, activity.allExtensions.length);
		assertEquals(java.util.Set.of("Study"), activity.extensionsBySection.keySet());

		// The category's row opens its list; the list's row opens the extension's web page.
		ListView categories = activity.binding.extensionListView;
		// The adapter's items mix rows with other kinds; the position to click is the index of the
		// first ItemInfo titled Study, and get() throws if there is none.
		int row = ((SectionedListAdapter) categories.getAdapter()).items.indexOf(
				((SectionedListAdapter) categories.getAdapter()).items.stream().filter(o -> o instanceof SectionedListAdapter.ItemInfo
						&& "Study".equals(((SectionedListAdapter.ItemInfo) o).title)).findFirst().get());
		categories.performItemClick(null, row, categories.getAdapter().getItemId(row));
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(BibleExtensionsListActivity.class.getName(), list.getComponent().getClassName());
		BibleExtensionsListActivity listActivity = Robolectric.buildActivity(BibleExtensionsListActivity.class, list).setup().get();
		ListView extensions = listActivity.findViewById(R.id.extension_list_view);
		assertEquals(1, extensions.getAdapter().getCount());
		// getView builds a row for position 0 on its own, so its click handler can run without a
		// layout pass.
		extensions.getAdapter().getView(0, null, extensions).performClick();
		Intent web = shadowOf(listActivity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("The creation account", web.getStringExtra("title"));
		assertEquals("http://127.0.0.1:8377/content/kjv_sample.txt", web.getStringExtra("url"));
	}

	/**
	 * Scans every position for an ItemInfo whose title matches exactly and returns the first such
	 * index, or -1. Items of other kinds are skipped, so a non-ItemInfo item at 0 followed by the
	 * verse row at 1 gives 1.
	 */
	private static int rowOf(ListView list, String title)
	{
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof SectionedListAdapter.ItemInfo && title.equals(((SectionedListAdapter.ItemInfo) list.getItemAtPosition(i)).title))
				return i;
		return -1;
	}
}
