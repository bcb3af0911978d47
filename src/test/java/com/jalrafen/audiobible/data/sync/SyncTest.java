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
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserContentItem;
import com.jalrafen.audiobible.manager.Managers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class SyncTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/** Each test is a new install: no sync database of an earlier test's device is kept open for it. */
	@Before
	public void newDevice()
	{
		if (SyncItemDatabase.instance != null)
			SyncItemDatabase.instance.close();
		SyncItemDatabase.instance = null;
	}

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
		BiblePosition position = addBookmark();
		syncNow();

		// A second device: the same user and Bible, no user content on the device yet.
		stopManagers();
		newDevice();
		for (File dir : new File[] { new File(app().getExternalFilesDir(null), "usercontent"), app().getDatabasePath("x").getParentFile() })
			deleteTree(dir);
		UserSettings.setBoolean("contentSyncEnabled", false);
		startAndSignIn();
		syncNow();

		assertBookmarkOnDevice(position);
	}

	@Test
	public void contentKeptFromBeforeSyncRecordsReachesTheServerAtTheFirstSync() throws Exception
	{
		startAndSignIn();
		BiblePosition position = addBookmark();
		SyncItemDao records = SyncItemDatabase.instance.syncItemDao();
		BackEndRule.await(() -> CompletableFuture.supplyAsync(() -> records.findByTypeAndName("bookmark", position.toDotString())).join() != null);

		// The device keeps its bookmark but no sync records, as an install from before they were kept; sync was never on.
		stopManagers();
		newDevice();
		assertTrue(app().deleteDatabase("SyncDatabase.db"));
		startAndSignIn();
		syncNow();

		JSONObject onServer = serverItem("bookmark", position.toDotString());
		assertNotNull(onServer);
		assertEquals("Let there be light", onServer.getString("data"));
	}

	@Test
	public void aSyncStoppedByAMalformedSettingFromTheServerLetsTheNextSyncRun() throws Exception
	{
		startAndSignIn();
		UserSettings.setBoolean("contentSyncReadingPosition", true); // the "reading position" box of the sync settings
		putOnServer("setting", "playermode", "fast");
		syncNow(); // ends, though the player mode is not a number

		BiblePosition position = new BiblePosition(1, 1, 3);
		putOnServer("bookmark", position.toDotString(), "Let there be light");
		syncNow();

		assertBookmarkOnDevice(position);
	}

	@Test
	public void aServerPlaylistWhoseFileCannotBeFetchedIsNotSentBackByTheDevice() throws Exception
	{
		startAndSignIn();
		putOnServer("playlist", "Morning readings", "Morning readings"); // no file with it
		String timestamp = serverItem("playlist", "Morning readings").getString("timestamp");
		syncNow();

		// The device never got the playlist, so it does not send it back as synced (other devices would see a change).
		assertEquals(timestamp, serverItem("playlist", "Morning readings").getString("timestamp"));
	}

	/** Bookmarks Genesis 1:3 on this device and returns its position. */
	static BiblePosition addBookmark()
	{
		BiblePosition position = new BiblePosition(1, 1, 3);
		Bookmark bookmark = new Bookmark();
		bookmark.position = position;
		bookmark.text = "Let there be light";
		UserContentManager.getInstance().addBookmark(bookmark, false);
		return position;
	}

	/** The device holds the bookmark at that position, with the text addBookmark gives it, pulled from the server. */
	static void assertBookmarkOnDevice(BiblePosition position)
	{
		Bookmark pulled = UserContentManager.getInstance().findBookmark(position);
		assertNotNull(pulled);
		assertEquals("Let there be light", pulled.text);
	}

	/** What another device of the signed-in user puts on the server. */
	static void putOnServer(String type, String name, String value)
	{
		UserContentItem item = new UserContentItem();
		item.type = type;
		item.name = name;
		item.value = value;
		assertNotNull(LoginManager.getInstance().putUserContentItem(item));
	}

	/** The demo user's item of that type and name that the server keeps, or null. */
	JSONObject serverItem(String type, String name) throws Exception
	{
		JSONArray items = backEnd.db().getJSONObject("content").getJSONArray("u-demo");
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject item = items.getJSONObject(i);
			if (type.equals(item.getString("itemType")) && name.equals(item.getString("name")))
				return item;
		}
		return null;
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
