/*
 * Checks that tapping the drawer menu's about row starts the about screen, reaching MainActivity
 * through an intent that InitActivity starts once the back end is up.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.activity.AboutActivity;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerMenuFragmentTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/** The row titles, by position (section headers give null). */
	private static List<String> rows(ListView list)
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
		{
			Object row = list.getItemAtPosition(i);
			// Only ItemInfo rows carry a title, and any other item maps to null, so each index in
			// the result matches its ListView position, which performItemClick needs below.
			titles.add(row instanceof SectionedListAdapter.ItemInfo ? ((SectionedListAdapter.ItemInfo) row).title : null);
		}
		return titles;
	}

	@Test
	public void aboutRowOpensTheAboutScreen()
	{
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		// InitActivity starts its next activity later, so the test polls until an intent is
		// queued; the first queued intent is then dropped and the second one builds MainActivity.
		BackEndRule.await(() -> shadowOf(init).peekNextStartedActivity() != null);
		shadowOf(init).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();

		PlayerMenuFragment menu = (PlayerMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.player_menu_fragment);
		ListView list = menu.mainBinding.playerMenuListView;
		// The about row's position comes from its localized title, looked up among the titles that
		// rows collects.
		int about = rows(list).indexOf(main.getString(R.string.about));
		list.performItemClick(null, about, list.getItemIdAtPosition(about));

		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), opened.getComponent().getClassName());
	}
}
