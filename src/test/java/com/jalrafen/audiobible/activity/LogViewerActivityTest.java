package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.app.BibleApplication;

import org.junit.Test;
import ch.qos.logback.classic.LoggerContext;
import org.slf4j.LoggerFactory;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogViewerActivityTest
{
	@Test
	public void showsTheLogTheAppWroteInThePreferredLanguage()
	{
		// Logging is set up again and one error entry is written before the viewer opens, so the
		// log it reads already holds that entry.
		Context app = ApplicationProvider.getApplicationContext();
		// Logging is set up once per test run, in an earlier test's files folder: set it up again here.
		((LoggerContext) LoggerFactory.getILoggerFactory()).reset();
		((BibleApplication) app).initLogging();
		LoggerFactory.getLogger(LogViewerActivityTest.class).error("viewer test entry");
		// commit writes the preference synchronously, so the language is already saved when the
		// activity is created on the next line and reads it.
		app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit().putString("preferredLanguage", "de").commit();

		LogViewerActivity activity = Robolectric.buildActivity(LogViewerActivity.class).setup().get();

		assertTrue(activity.logView.getText().toString().contains("viewer test entry"));
		// The activity's own configuration, not the device's, must carry German, showing the
		// preferred language was applied to its resources.
		assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}
}
