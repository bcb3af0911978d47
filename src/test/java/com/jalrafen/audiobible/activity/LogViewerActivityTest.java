package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogViewerActivityTest
{
	@Test
	public void showsTheNewestLogInThePreferredLanguage() throws IOException
	{
		Context app = ApplicationProvider.getApplicationContext();
		File logs = new File(app.getFilesDir(), "app_logs");
		logs.mkdirs();
		try (FileWriter w = new FileWriter(new File(logs, "2026-12-15.log"))) { w.write("INFO old entry\n"); }
		try (FileWriter w = new FileWriter(new File(logs, "2026-12-16.log"))) { w.write("INFO started\n\nERROR failed\n"); }
		app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit().putString("preferredLanguage", "de").commit();

		LogViewerActivity activity = Robolectric.buildActivity(LogViewerActivity.class).setup().get();

		assertTrue(activity.logView.getText().toString().contains("ERROR failed"));
		assertEquals(2, activity.spinner.getAdapter().getCount());
		assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}
}
