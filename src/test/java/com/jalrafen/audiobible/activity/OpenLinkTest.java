/*
 * Robolectric tests for links and files that are opened from outside the app. link builds a
 * browsable VIEW intent and checks that the manifest routes it to the launcher. launch runs the
 * launcher with that intent, waits for it to finish, and returns the intent that opens the home
 * screen, skipping any screens started before it. Each test then builds the home screen from that
 * intent and checks the Bible position shown, or the imported playlist.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.PlayerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Links and files opened from outside reach the launcher as ACTION_VIEW and are passed on to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class OpenLinkTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	/** A link as the system delivers it: to the screen the manifest's filters pick, the launcher. */
	private static Intent link(String uri)
	{
		// BROWSABLE is added as a browser would add it, so only filters that accept links from a
		// browser can match.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		android.content.pm.ResolveInfo target = ApplicationProvider.getApplicationContext().getPackageManager().resolveActivity(view, 0);
		// A null resolution is turned into a null name so the assertion reports a failed match
		// rather than throwing.
		assertEquals(InitActivity.class.getName(), target == null ? null : target.activityInfo.name);
		return view;
	}

	/** Starts the launcher with the intent and returns the intent it opens the home screen with. */
	private static Intent launch(Intent view)
	{
		// The launcher is built directly with the VIEW intent, as the system would start it.
		InitActivity init = Robolectric.buildActivity(InitActivity.class, view).setup().get();
		BackEndRule.await(init::isFinishing);
		Application app = ApplicationProvider.getApplicationContext();
		// Started intents are read from the application, and those before the home screen, such as
		// a guide, are skipped. The result is null if the home screen was never started.
		Intent home = shadowOf(app).getNextStartedActivity();
		while (home != null && !MainActivity.class.getName().equals(home.getComponent().getClassName()))
			home = shadowOf(app).getNextStartedActivity();
		return home;
	}

	@Test
	public void bibleLinkOpensTheReaderAtThePosition() throws Exception
	{
		// The bible link's query names a position; the reader has to show a chapter beginning with
		// the quoted text and mark verse index 3 as current.
		Intent home = launch(link("fs://link?type=bible&val1=1&val2=2&val3=4"));
		BibleTab.currentSample();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();

		PlayerFragment shown = main.getBiblePlayerFragment();
		// The binding and the verses appear asynchronously after setup, so both are waited for
		// before they are read.
		BackEndRule.await(() -> shown.binding != null && !shown.binding.bookView.getVerses().isEmpty());
		assertTrue(shown.binding.bookView.getVerses().get(0).getPlainText().startsWith("Thus the heavens and the earth were finished"));
		assertEquals(3, shown.binding.bookView.getCurrentVerseIndex());
	}

	@Test
	public void shortLinkIsResolvedOnTheShortLinkHostAndOpensTheReader() throws Exception
	{
		// An https link on the short-link host reaches the app.
		assertEquals("https://127.0.0.1/s/gen2", launch(link("https://127.0.0.1/s/gen2")).getDataString());

		// The stand-in on this machine answers the short link with the full link it stands for.
		Intent home = launch(link("fs://127.0.0.1:8377/s/gen2"));
		BibleTab.currentSample();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		PlayerFragment shown = main.getBiblePlayerFragment();
		// The wait requires more than three verses so that index 3 exists, as well as the expected
		// first verse, before the position is checked.
		BackEndRule.await(() -> shown.binding != null && shown.binding.bookView.getVerses().size() > 3
				&& shown.binding.bookView.getVerses().get(0).getPlainText().startsWith("Thus the heavens and the earth were finished"));
		assertEquals(3, shown.binding.bookView.getCurrentVerseIndex());
	}

	@Test
	public void playlistFileIsImportedAndShown() throws Exception
	{
		// A playlist file with one section and one verse range is written into the app's files
		// directory.
		File file = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "shared.pl2");
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><playlist><version>1</version>"
				+ "<name>Shared list</name><uuid>5e1c7a52-0d4e-4b8e-9a37-2f7d3c0b9a11</uuid><playlistSections><section>"
				+ "<name>Creation</name><sectionVerses><v><text>Genesis 1:1-5</text></v></sectionVerses></section>"
				+ "</playlistSections></playlist>").getBytes("UTF-8"));

		// This file intent is not passed through link, so the manifest filter is not checked for
		// it; only the launcher's handling is.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))).setup().get();
		AlertDialog imported = null;
		// The import is recognised by the exact message text on a shown AlertDialog; the last such
		// dialog wins.
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof AlertDialog && "Imported \"Shared list\".".contentEquals(shadowOf((AlertDialog) shown).getMessage()))
				imported = (AlertDialog) shown;
		assertNotNull(imported);
		// Confirming the dialog must bring up the playlists fragment.
		imported.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BackEndRule.await(() -> main.getPlaylistsFragment().isVisible());

		BackEndRule.await(() -> Library.getInstance().currentBible != null); // the first run's Bible install ends with the test
		// The playlist is looked up by the uuid written in the file, and its name must come from
		// the file's name element.
		assertEquals("Shared list", UserContentManager.getInstance().findPlaylist("5e1c7a52-0d4e-4b8e-9a37-2f7d3c0b9a11").name);
	}
}
