package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.manager.Managers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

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

	/**
	 * The Play Services version meta-data that the library manifests merge into the app's manifest on a real
	 * build (this build's manifest lacks it); there is no Play Services app here, so casting stays unsupported.
	 */
	static void mergeLibraryManifestMetaData() throws ReflectiveOperationException
	{
		Application app = ApplicationProvider.getApplicationContext();
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		if (info.metaData == null)
			info.metaData = new Bundle();
		info.metaData.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
		// The library reads the meta-data once per process (its MetadataValueReader): an earlier test's read is forgotten.
		for (Field field : Class.forName("com.google.android.gms.common.internal.zzae").getDeclaredFields())
			if (field.getType() == boolean.class && Modifier.isStatic(field.getModifiers()))
			{
				field.setAccessible(true);
				field.setBoolean(null, false);
			}
	}

	@Test
	public void withoutCastServicesTheControllerOffersNoRouteAndCastsNothing() throws Exception
	{
		mergeLibraryManifestMetaData();
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(init::isFinishing);

		// The player's intent, as MediaPlayerActivity.openCastController hands it on.
		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MediaCastControllerActivity.class);
		intent.putExtra("audioURL", "http://127.0.0.1:8377/audio/kjv_sample/01001.mp3");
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
