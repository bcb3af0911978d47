package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.database.DatabaseUtils;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleExtensionCategoriesActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void extensionPackageFromTheServerIsListedByCategory()
	{
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(init::isFinishing);
		// The manager's first check downloads the server's extension package into its database.
		BackEndRule.await(() -> DatabaseUtils.queryNumEntries(
				BibleExtensionManager.getInstance().getDatabase().getReadableDatabase(), "extensions") == 2);

		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), BibleExtensionCategoriesActivity.class)
				.putExtra("allExtensions", true);
		BibleExtensionCategoriesActivity activity = Robolectric.buildActivity(BibleExtensionCategoriesActivity.class, intent).setup().get();
		BackEndRule.await(() -> activity.allExtensions != null && activity.binding.extensionListView.getAdapter() != null);

		assertEquals(2, activity.allExtensions.length);
		assertEquals(2, activity.extensionsBySection.get("Study").size());
		assertNotNull(activity.extensionsBySection.get("Letters"));
	}
}
