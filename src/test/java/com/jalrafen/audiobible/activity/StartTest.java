package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void launcherStartsTheManagersAndOpensTheHomeScreen()
	{
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(() -> shadowOf(init).peekNextStartedActivity() != null);

		// On the first run the guide opens over the home screen.
		assertEquals(GuideActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
		Intent home = shadowOf(init).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(Managers.allInitialized());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		assertFalse(main.isFinishing());
		// The first run makes the bundled Bible, which the default menu recommends, current and reads it.
		BackEndRule.await(() -> Library.getInstance().currentBible != null);
		assertEquals("kjv_sample", Library.getInstance().currentBible.id);

		// The README's start command runs this test: it reports the screen that opened and its texts.
		StringBuilder shown = new StringBuilder();
		collectTexts(main.getWindow().getDecorView(), shown);
		System.out.println("Opened " + main.getClass().getSimpleName() + " showing:" + shown);
	}

	@Test
	public void secondRunOpensTheHomeWithoutGuideOrUpdates()
	{
		InitActivity first = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(first::isFinishing);
		shadowOf((Application) ApplicationProvider.getApplicationContext()).clearNextStartedActivities();

		// A new process: no managers yet, the application reads its settings again.
		BackEndRule.endProcess();
		((BibleApplication) ApplicationProvider.getApplicationContext()).initSettings();
		InitActivity second = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(second::isFinishing);

		Intent home = shadowOf(second).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertFalse(home.getBooleanExtra("doUpdates", false));
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void anUpdateOpensWhatsNewAndTellsTheHomeToRunTheUpdates()
	{
		InitActivity first = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(first::isFinishing);
		Application app = ApplicationProvider.getApplicationContext();
		shadowOf(app).clearNextStartedActivities();

		// The older build left its number behind; the new build starts in a new process.
		SharedPreferences settings = app.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
		settings.edit().putInt("currentBuild", settings.getInt("currentBuild", 0) - 1).commit();
		BackEndRule.endProcess();
		((BibleApplication) app).initSettings();
		InitActivity updated = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(updated::isFinishing);

		// What's new opens over the home screen.
		assertEquals(WhatsNewActivity.class.getName(), shadowOf(updated).getNextStartedActivity().getComponent().getClassName());
		Intent home = shadowOf(updated).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("doUpdates", false));
		// No one is signed in, but this build does not require a login ("loginrequiretouseapp" is off in AppSettings).
		assertNull(shadowOf(updated).getNextStartedActivity());
	}

	private static void collectTexts(View view, StringBuilder out)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), out);
	}
}
