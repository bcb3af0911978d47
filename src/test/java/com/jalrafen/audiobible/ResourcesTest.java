/*
 * Robolectric tests check that the generated binding and both R classes resolve to the same
 * resources. They also check that drawable ids written as literals still name the expected
 * entries.
 */
package com.jalrafen.audiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.databinding.ListItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	@Test
	public void layoutInflatesThroughItsBindingAndStringsReadThroughBothRClasses()
	{
		Context context = ApplicationProvider.getApplicationContext();
		ListItemBinding binding = ListItemBinding.inflate(LayoutInflater.from(context), null);
		assertNotNull(binding.textView);
		// The binding's view carries the id from the org.dortefen.lcmbible R class.
		assertEquals(org.dortefen.lcmbible.R.id.list_item_text_view, binding.textView.getId());

		// Both R classes must hold the same int for this string, and reading it through either
		// must give the same text.
		assertEquals(org.dortefen.lcmbible.R.string.app_name_full, com.jalrafen.audiobible.R.string.app_name_full);
		assertEquals(context.getString(org.dortefen.lcmbible.R.string.app_name_full),
				context.getString(com.jalrafen.audiobible.R.string.app_name_full));
	}

	@Test
	public void drawablesThatTheCodeNamesByNumberKeepTheirIds()
	{
		// If a build assigns ids differently, these literals would load something else. So each
		// literal is checked against its entry name, and the third is checked only for loading
		// some drawable.
		Context context = ApplicationProvider.getApplicationContext();
		// ItemsListFragment and TvBibleFragment name these by number.
		assertEquals("video_item_placeholder", context.getResources().getResourceEntryName(2131231415));
		assertEquals("tv_bible_play", context.getResources().getResourceEntryName(2131231168));
		assertNotNull(context.getDrawable(2131231057));
	}
}
