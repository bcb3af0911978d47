package com.jalrafen.audiobible.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.activity.SyncSettingsActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class SyncTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@After
	public void stopManagers()
	{
		BackEndRule.endProcess();
	}

	/** Starts the app as the launcher does, with the sample Bible installed, and signs in the demo user. */
	static void startAndSignIn() throws Exception
	{
		BackEndRule.startProgram();
		Library library = Managers.get(Library.class);
		if (library.findBible("kjv_sample") == null)
		{
			File zip = new File(library.libraryPath + "_in", "kjv_sample.kjv_sample.1.zip");
			zip.getParentFile().mkdirs();
			Files.copy(Paths.get("stubs/server/data/bibles/kjv_sample.zip"), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
			library.installZip(zip.getPath(), true, null);
		}
		library.setCurrentBible("kjv_sample");
		assertNotNull(library.currentBible);

		BackEndRule.signIn("demo@example.org", "demo");
		BackEndRule.await(() -> !SyncManager.syncing);
	}

	/** Turns sync on in the sync settings screen, then taps "sync now". */
	static void syncNow()
	{
		SyncSettingsActivity settings = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
		if (!settings.binding.syncSwitch.isChecked())
			settings.binding.syncSwitch.performClick();
		assertTrue(SyncManager.INSTANCE.isContentSyncEnabled());
		settings.binding.syncNowButton.performClick();
		BackEndRule.await(() -> !SyncManager.syncing);
	}

	@Test
	public void whatOneDevicePushesASecondDevicesPullGetsBack() throws Exception
	{
		startAndSignIn();
		BiblePosition position = new BiblePosition(1, 1, 3);
		Bookmark bookmark = new Bookmark();
		bookmark.position = position;
		bookmark.text = "Let there be light";
		UserContentManager.getInstance().addBookmark(bookmark, false);
		syncNow();

		// A second device: the same user and Bible, no user content on the device yet.
		stopManagers();
		SyncItemDatabase.instance.close();
		SyncItemDatabase.instance = null;
		for (File dir : new File[] { new File(app().getExternalFilesDir(null), "usercontent"), app().getDatabasePath("x").getParentFile() })
			deleteTree(dir);
		UserSettings.setBoolean("contentSyncEnabled", false);
		startAndSignIn();
		syncNow();

		Bookmark pulled = UserContentManager.getInstance().findBookmark(position);
		assertNotNull(pulled);
		assertEquals("Let there be light", pulled.text);
	}

	static android.content.Context app()
	{
		return androidx.test.core.app.ApplicationProvider.getApplicationContext();
	}

	static void deleteTree(File dir)
	{
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null)
			for (File f : files)
				deleteTree(f);
		if (dir != null)
			dir.delete();
	}
}
