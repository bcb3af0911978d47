/*
 * Checks the user-content export end to end. The test installs the sample Bible, then saves one
 * bookmark and one playlist through UserContentManager. It sends the export request intent to a
 * home screen that is already running, and waits for the export fragment to appear inside the
 * user-content tab. Pressing its button must share a zip file through the file provider. The zip's
 * JSON index has to list both items, and its playlist entry has to parse back with the section
 * title that was saved.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.IntentCompat;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ExportFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void exportRequestOpensTheExportWhoseButtonSharesAFileWithTheContentMade() throws Exception
	{
		Context app = ApplicationProvider.getApplicationContext();
		// The Bible is installed before the bookmark is saved, because the bookmark's position
		// refers to it.
		BibleTab.install(backEnd);

		UserContentManager uc = Managers.get(UserContentManager.class);
		Bookmark bookmark = new Bookmark();
		bookmark.position = new BiblePosition(0, 0, 2);
		bookmark.text = "Light";
		uc.addBookmark(bookmark, false);
		Playlist playlist = new Playlist();
		playlist.name = "Mornings";
		PlaylistSection section = new PlaylistSection(playlist);
		section.title = "Week one";
		PlaylistSectionEntry entry = new PlaylistSectionEntry();
		entry.text = "Genesis 1";
		section.entries.add(entry);
		playlist.sections.add(section);
		uc.savePlaylist(playlist, false, false, false);

		// The menu action "view-export-ui" sends this to the running (single-task) home screen.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		// newIntent hands the request to the existing activity rather than starting a new one.
		home.newIntent(new Intent(app, MainActivity.class).setAction("showUserContentExport"));
		MainActivity main = home.get();
		UserContentFragment tab = (UserContentFragment) main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof UserContentFragment).findFirst().get();
		// The export fragment is expected as the tab's second child, after the one it already
		// shows, so the wait is for more than one child.
		BackEndRule.await(() -> tab.getChildFragmentManager().getFragments().size() > 1);
		Fragment export = tab.getChildFragmentManager().getFragments().get(1);
		assertTrue(export instanceof ExportFragment);

		export.requireView().findViewById(R.id.button_export).performClick();
		// The started activity is a chooser; the send intent sits inside it under EXTRA_INTENT and
		// carries the content URI under EXTRA_STREAM.
		Intent send = IntentCompat.getParcelableExtra(shadowOf(main).getNextStartedActivity(), Intent.EXTRA_INTENT, Intent.class);
		Uri uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri.class);
		Map<String, String> files = new HashMap<>();
		// The shared content URI names the file under the provider's "export" path (cache/export/).
		assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
		// The URI's last segment is joined to cache/export/ to read the same file directly;
		// try-with-resources closes the stream.
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(app.getCacheDir(), "export/" + uri.getLastPathSegment()))))
		{
			// Each zip entry is read completely into a UTF-8 string keyed by its name.
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
				files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		String items = files.get("user_content.json");
		// Substring checks ignore field order, but they expect compact JSON with no spaces around
		// the colons.
		assertTrue(items, items.contains("\"itemType\":\"bookmark\"") && items.contains("\"data\":\"Light\""));
		assertTrue(items, items.contains("\"itemType\":\"playlist\"") && items.contains("\"data\":\"Mornings\""));
		// The playlist is stored under playlists/ with its own fileName and is parsed back with
		// Playlist's string constructor; the failure message lists the entry names found.
		assertTrue(files.keySet().toString(), new Playlist(files.get("playlists/" + playlist.fileName)).sections.get(0).title.equals("Week one"));
	}
}
