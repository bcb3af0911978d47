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
	public void extensionPackageFromTheServerIsListedByCategory() throws Exception
	{
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(init::isFinishing);
		// Extensions are linked to the current Bible's books, so the check waits for one.
		com.jalrafen.audiobible.data.bible.Library library = com.jalrafen.audiobible.data.bible.Library.getInstance();
		java.io.File zip = new java.io.File(ApplicationProvider.getApplicationContext().getCacheDir(), "kjv_sample.kjv_sample.1.zip");
		java.nio.file.Files.copy(backEnd.dataDir.resolve("bibles/kjv_sample.zip"), zip.toPath());
		library.installZip(zip.getPath(), true, new boolean[1]);
		library.setCurrentBible("kjv_sample");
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
