package com.jalrafen.audiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.activity.InitActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the program as the launcher does (run under a television configuration) and opens the screen it routes to. */
public final class TvStart
{
	/** Runs InitActivity with the given intent until it starts the next screen, and returns that screen's intent. */
	public static Intent launch(Intent intent)
	{
		// The television configuration also sets the UI mode that DeviceUtils.isTelevision() reads.
		UiModeManager uiMode = (UiModeManager) ApplicationProvider.getApplicationContext().getSystemService(Context.UI_MODE_SERVICE);
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		if (intent == null)
			intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(ApplicationProvider.getApplicationContext(), InitActivity.class);
		InitActivity init = Robolectric.buildActivity(InitActivity.class, intent).setup().get();
		BackEndRule.await(init::isFinishing);
		return shadowOf(init).getNextStartedActivity();
	}

	/** Starts the program and opens the home it routes to. */
	public static <T extends Activity> ActivityController<T> home(Class<T> kind)
	{
		Intent next = launch(null);
		if (!next.getComponent().getClassName().equals(kind.getName()))
			throw new AssertionError("opened " + next.getComponent());
		return Robolectric.buildActivity(kind, next).setup();
	}
}
