/*
 * Checks the television main screen right after start. The pager holds three pages, the Bible page
 * at 1 and the login page at 2, and opens at the Bible page with its button selected. The
 * on-demand live and home buttons are hidden. Clicking the account button moves the pager to page
 * 2 and selects that button.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.TvStart;
import com.jalrafen.audiobible.fragment.TvBibleFragment;
import com.jalrafen.audiobible.fragment.TvLoginFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvMainActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void opensTheTabRowAtTheBiblePage()
	{
		TvMainActivity activity = TvStart.home(TvMainActivity.class).get();

		TvMainActivity.TvFragmentPagerAdapter pages = (TvMainActivity.TvFragmentPagerAdapter) activity.binding.tvMainViewPager.getAdapter();
		assertEquals(3, pages.getItemCount());
		assertTrue(pages.fragments.get(1) instanceof TvBibleFragment);
		assertTrue(pages.fragments.get(2) instanceof TvLoginFragment);
		assertEquals(1, activity.binding.tvMainViewPager.getCurrentItem());
		assertTrue(activity.binding.tvMainBibleButton.isSelected());
		assertEquals(View.GONE, activity.binding.tvMainOdLiveButton.getVisibility());
		// The home tab needs the special SKU, which nobody owns here.
		assertEquals(View.GONE, activity.binding.tvMainHomeButton.getVisibility());

		activity.binding.tvMainAccountButton.performClick();
		// The account button maps to page 2, the page the login fragment sits at.
		assertEquals(2, activity.binding.tvMainViewPager.getCurrentItem());
		assertTrue(activity.binding.tvMainAccountButton.isSelected());
	}
}
