/*
 * Robolectric tests for the screens opened from the side menu's rows, plus the first-run guide and
 * the in-app review request. startMain runs the launcher until it finishes and builds the home
 * screen from the second intent it started. tapRow then clicks a drawer row by its title and
 * returns the intent that row started, which each test builds into its activity to check what it
 * shows. startMain stores the launcher in the init field, which the share test later uses to read
 * a string resource.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.fragment.PlayerMenuFragment;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The side menu's screens: web page, settings, about, what's new, share; the guide and the review request. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/**
	 * Set by startMain and by the guide test, and read after startMain returns, so it must not be
	 * used before one of them has run.
	 */
	private InitActivity init;

	/**
	 * The first intent the launcher starts is dropped. The guide test builds GuideActivity from
	 * that same first intent, so on this run the second intent is the one that opens the home
	 * screen.
	 */
	private MainActivity startMain()
	{
		init = Robolectric.buildActivity(InitActivity.class).setup().get();
		// The launcher finishes only after its start-up work, so the intents it started are read
		// only once isFinishing is true.
		BackEndRule.await(init::isFinishing);
		shadowOf(init).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();
	}

	/** Taps the drawer row with the given title and returns the intent it started. */
	private static Intent tapRow(MainActivity main, int title)
	{
		// The cast assumes the fragment at player_menu_fragment is a PlayerMenuFragment; a
		// different fragment there fails with ClassCastException.
		ListView list = ((PlayerMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.player_menu_fragment)).mainBinding.playerMenuListView;
		// Section headers are not ItemInfo and are passed over. Every row whose title matches is
		// clicked, and only the earliest intent started is returned; it is null if no row matched.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof SectionedListAdapter.ItemInfo
					&& main.getString(title).equals(((SectionedListAdapter.ItemInfo) list.getItemAtPosition(i)).title))
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void helpOpensTheInAppPageAlsoAsPopup()
	{
		// One intent is built into both WebActivity and WebPopupActivity, so both screens must
		// read the page URL from the same extras.
		Intent help = tapRow(startMain(), R.string.player_menu_help);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, help).setup().get();
		assertEquals(web.getString(R.string.help_url), shadowOf(web.binding.webView).getLastLoadedUrl());
		assertEquals(web.getString(R.string.player_menu_help), web.getIntent().getStringExtra("title"));

		WebPopupActivity popup = Robolectric.buildActivity(WebPopupActivity.class, help).setup().get();
		assertEquals(web.getString(R.string.help_url), shadowOf(popup.binding.webView).getLastLoadedUrl());
		// A null view is passed, as a click handler with no view would receive, and the popup must
		// still finish.
		popup.close(null);
		assertTrue(popup.isFinishing());
	}

	@Test
	public void settingsChangeIsStoredForTheApp()
	{
		GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class, tapRow(startMain(), R.string.settings)).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
		// The setting starts out false. The click toggles it, and the value must be written
		// through at once for the next read to see true.
		assertFalse(UserSettings.getBoolean(UserSettings.AUTO_DOWNLOAD_AUDIO_ENABLED));
		((TwoStatePreference) fragment.findPreference(UserSettings.AUTO_DOWNLOAD_AUDIO_ENABLED)).performClick();
		assertTrue(UserSettings.getBoolean(UserSettings.AUTO_DOWNLOAD_AUDIO_ENABLED));
	}

	@Test
	public void aboutListsTheAppAndOpensItsCopyrights()
	{
		Intent opened = tapRow(startMain(), R.string.about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
		assertFalse(about.isFinishing());
		ListView list = about.binding.listView;
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof AboutActivity.AboutItemInfo
					&& "copyrights".equals(((AboutActivity.AboutItemInfo) list.getItemAtPosition(i)).path))
				list.performItemClick(null, i, 0);
		Intent page = shadowOf(about).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("html").contains("<h1 style=\"text-align:center\">" + com.jalrafen.audiobible.app.BibleApplication.getAppName()));
	}

	@Test
	public void whatsNewShowsTheFirstGuidePage()
	{
		WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, tapRow(startMain(), R.string.player_menu_whats_new)).setup().get();
		// The guide page is loaded as data with a base URL, not by URL, so the check reads the
		// last loadDataWithBaseURL call.
		assertTrue(shadowOf(whatsNew.binding.webview).getLastLoadDataWithBaseURL().data.contains("Welcome"));
	}

	@Test
	public void shareHandsTheAppLinkToAChooser()
	{
		Intent chooser = tapRow(startMain(), R.string.player_menu_share);
		// Share opens a chooser, and the actual send intent is wrapped inside it as EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(init.getString(R.string.shareAppLink)));
	}

	@Test
	public void guideShowsItsPagesAndClosesAfterTheLast()
	{
		// The launcher is run by hand here because startMain would drop the first started intent,
		// and this test needs it as the guide.
		init = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(init::isFinishing);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();
		// The guide has two pages. The first press moves to index 1, and a press on the last page
		// finishes the activity instead of advancing.
		assertEquals(2, guide.binding.guideViewPager.getAdapter().getItemCount());
		guide.onActionButtonPressed(null);
		assertEquals(1, guide.binding.guideViewPager.getCurrentItem());
		guide.onActionButtonPressed(null);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void mainAsksThePlayStoreForAReviewOnceTheRuleHolds()
	{
		Context app = androidx.test.core.app.ApplicationProvider.getApplicationContext();
		// The settings are seeded before the home screen starts: a run count of 3, and a first run
		// 3 × 86,400,000 ms = 259,200,000 ms (three days) ago. commit writes them synchronously,
		// so startMain reads them.
		app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit().putInt("appRunCount", 3)
				.putLong("appFirstRun", System.currentTimeMillis() - 3 * 86_400_000L).commit();
		startMain();
		// The request is detected only through Play Core's log entries under the "PlayCore" tag.
		assertTrue(ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("requestInAppReview")));
		// No Play Store here: the request fails and the app will ask again next time.
		assertFalse(app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).getBoolean("hasAskedForReview", false));
	}
}
