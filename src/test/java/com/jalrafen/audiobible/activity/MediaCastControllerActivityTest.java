package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.ModuleUnavailableException;
import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MediaCastControllerActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void withoutCastServicesTheControllerOffersNoRouteAndCastsNothing() throws Exception
	{
		BackEndRule.startProgram();
		// The Cast framework takes its options from the app's provider (the manifest names it); only the
		// Play services module it then loads is absent here.
		try
		{
			CastContext.getSharedInstance(ApplicationProvider.getApplicationContext());
			fail();
		}
		catch (RuntimeException e)
		{
			assertTrue(String.valueOf(e), e.getCause() instanceof ModuleUnavailableException);
		}

		// The player's intent, as MediaPlayerActivity.openCastController hands it on.
		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MediaCastControllerActivity.class);
		intent.putExtra("audioURL", "http://127.0.0.1:8377/media/audio/kjv_sample/01001.mp3");
		intent.putExtra("mediaTitle", "Genesis 1");
		ActivityController<MediaCastControllerActivity> controller = Robolectric.buildActivity(MediaCastControllerActivity.class, intent).setup();
		MediaCastControllerActivity activity = controller.get();

		assertEquals("Genesis 1", activity.controlPanelBinding.titleText.getText().toString());
		assertEquals(View.GONE, activity.controlPanelBinding.castButton.getVisibility());

		// Play asks the cast manager, which has no session: nothing plays remotely.
		activity.controlPanelBinding.playButton.performClick();
		assertFalse(activity.isConnected);
		assertFalse(Managers.get(CastManager.class).isCasting());
		controller.pause().stop().destroy();
	}
}
