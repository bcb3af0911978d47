/*
 * Exercises the application object and the AppSettings lookups it prepares. It covers the run
 * counter in the user_settings preferences, boolean settings that fall back to resources, endpoint
 * URL overrides, the review-prompt rule, and crash breadcrumbs after start. Tests edit the same
 * private preferences file that AppSettings reads. They use commit(), which writes synchronously,
 * so each lookup sees the new values.
 */
package com.jalrafen.audiobible.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.crashlytics.CrashlyticsBreadcrumbs;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.network.PAAEndpoint;
import com.jalrafen.audiobible.network.PAAManager;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleApplicationTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	private static SharedPreferences userSettings()
	{
		return BibleApplication.getContext().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
	}

	@Test
	public void applicationStartsCountsTheRunAndFillsTheSettingsKeyMap()
	{
		Context app = ApplicationProvider.getApplicationContext();
		assertSame(app, BibleApplication.getInstance());
		// The application has been created once for this test, so the counter reads 1.
		assertEquals(1, userSettings().getInt("appRunCount", 0));
		assertEquals(app.getString(R.string.paaEndpointLogin), AppSettings.Companion.getString("paaEndpointLogin"));
	}

	@Test
	public void booleanSettingsFallBackToTheirResourceAndComputedOnesWin()
	{
		assertTrue(AppSettings.Companion.getBoolean("user_can_change_org"));
		assertFalse(AppSettings.Companion.getBoolean("useOnDemandCatalog"));
		// An unknown key gives false rather than an error.
		assertFalse(AppSettings.Companion.getBoolean("no_such_setting"));
		// appUpdated is computed from the two build numbers, 5 against 4 here, rather than read
		// from a resource.
		AppSettings.Companion.setCurrentBuild(5);
		AppSettings.Companion.setPreviousBuild(4);
		assertTrue(AppSettings.Companion.getBoolean("appUpdated"));
	}

	@Test
	public void endpointUrlsComeFromSettingsBeforeResources()
	{
		assertEquals(BibleApplication.getContext().getString(R.string.paaEndpointMedia),
				PAAManager.getEndpointUrl(PAAEndpoint.EndpointType.Media));
		PAAManager.setEndpointUrl(PAAEndpoint.EndpointType.Media, "http://localhost:9000/media/");
		// The stored value's trailing slash is dropped when the URL is read back.
		assertEquals("http://localhost:9000/media", PAAManager.getEndpointUrl(PAAEndpoint.EndpointType.Media));
	}

	@Test
	public void reviewIsAskedForAfterThreeRunsOnTheThirdDayAndOnlyOnce()
	{
		// Three runs with the first run two days and one second ago (2 × 86,400,000 ms + 1000 ms)
		// pass the rule. A first run of now fails it, and so does an old first run once
		// hasAskedForReview is set.
		userSettings().edit().putInt("appRunCount", 3)
				.putLong("appFirstRun", System.currentTimeMillis() - 2 * 86_400_000L - 1000).commit();
		assertTrue(AppSettings.Companion.getBoolean("canAskForReview"));

		userSettings().edit().putLong("appFirstRun", System.currentTimeMillis()).commit();
		assertFalse(AppSettings.Companion.getBoolean("canAskForReview"));

		userSettings().edit().putLong("appFirstRun", 0).putBoolean("hasAskedForReview", true).commit();
		assertFalse(AppSettings.Companion.getBoolean("canAskForReview"));
	}

	@Test
	public void crashReportsAreTakenOnceTheProgramHasStarted()
	{
		// Breadcrumbs report available only after the program has been started.
		BackEndRule.startProgram();
		assertTrue(CrashlyticsBreadcrumbs.INSTANCE.isAvailable());
	}
}
