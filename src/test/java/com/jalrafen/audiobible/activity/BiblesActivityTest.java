/*
 * Tests the Bibles list screen in two ways: installing a translation that only the server offers,
 * and switching to a second translation already on the device. Each test measures and lays out the
 * card list by hand so that the card at position 3 exists as a view. It clicks that card to start
 * the details screen, builds the details screen from the started intent and clicks its primary
 * button, then checks the library's current Bible. The second test makes its extra translation by
 * copying the sample package under a changed id and name and installing it.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BiblesActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void listsTheServersBiblesAndDownloadsOne()
	{
		BackEndRule.startProgram();
		Library library = Managers.get(Library.class);
		// The app ships the sample Bible; the server also offers one the app does not ship.
		assertEquals("kjv_sample", library.getBibles().get(0).id);

		BiblesActivity activity = Robolectric.buildActivity(BiblesActivity.class).setup().get();
		RecyclerView list = activity.findViewById(org.dortefen.lcmbible.R.id.card_list_recycler_view);
		// More than three cards are needed because the card at position 3 is the one opened; the
		// wait also covers the list arriving from the server.
		BackEndRule.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3);
		// Robolectric does not lay views out by itself; a measure and a layout in a 1000 by 2000
		// area create the card views, so findViewByPosition returns a view rather than null.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		View card = list.getLayoutManager().findViewByPosition(3);
		assertEquals("KJV Psalms (sample)", ((TextView) card.findViewById(org.dortefen.lcmbible.R.id.title)).getText().toString());
		card.performClick();

		Intent details = shadowOf(activity).getNextStartedActivity();
		BibleDetailsActivity detailsActivity = Robolectric.buildActivity(BibleDetailsActivity.class, details).setup().get();
		detailsActivity.findViewById(org.dortefen.lcmbible.R.id.bible_details_primary_button).performClick();
		// The install completes asynchronously, so the test waits until a current Bible is set
		// before checking its id.
		BackEndRule.await(() -> library.getCurrentBible() != null);
		// The server's Bible is installed from its download and is now the current one.
		assertEquals("kjv_psalms", library.getCurrentBible().id);
		// The details screen finishes itself once the downloaded Bible is installed.
		assertTrue(detailsActivity.isFinishing());
	}

	@Test
	public void choosingAnotherInstalledBibleMakesItCurrentInTheBibleTab() throws Exception
	{
		MainActivity main = BibleTab.open(backEnd, new BiblePosition(0, 0, 0)).get();
		// A second translation on the device: the sample package under another id and name.
		File zip = new File(main.getCacheDir(), "kjv_copy.kjv_copy.1.zip");
		try (ZipFile from = new ZipFile(backEnd.dataDir.resolve("bibles/kjv_sample.zip").toFile());
				ZipOutputStream to = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// Every entry is copied byte for byte except info.def, whose id and name are replaced
			// as text; the replacement only matches the exact text with one space after the colon.
			for (ZipEntry entry : Collections.list(from.entries()))
			{
				byte[] bytes = from.getInputStream(entry).readAllBytes();
				if (entry.getName().equals("info.def"))
					bytes = new String(bytes, StandardCharsets.UTF_8).replace("\"id\": \"kjv_sample\"", "\"id\": \"kjv_copy\"")
							.replace("King James Version (sample)", "KJV copy").getBytes(StandardCharsets.UTF_8);
				to.putNextEntry(new ZipEntry(entry.getName()));
				to.write(bytes);
			}
		}
		Library library = Managers.get(Library.class);
		library.installZip(zip.getPath(), true, new boolean[1]);

		BiblesActivity activity = Robolectric.buildActivity(BiblesActivity.class).setup().get();
		RecyclerView list = activity.findViewById(org.dortefen.lcmbible.R.id.card_list_recycler_view);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		// The installed copy takes position 3 in the list, which is checked by its title before it
		// is clicked.
		View card = list.getLayoutManager().findViewByPosition(3);
		assertEquals("KJV copy", ((TextView) card.findViewById(org.dortefen.lcmbible.R.id.title)).getText().toString());
		card.performClick();
		BibleDetailsActivity details = Robolectric.buildActivity(BibleDetailsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		details.findViewById(org.dortefen.lcmbible.R.id.bible_details_primary_button).performClick();

		// For a Bible that is already installed, the primary button makes it current at once, so
		// no wait comes before this check.
		assertEquals("kjv_copy", library.getCurrentBible().id);
		PlayerFragment shown = main.getBiblePlayerFragment();
		// The Bible tab's toolbar subtitle is expected to switch to the new name. String.valueOf
		// turns a null subtitle into text, so the comparison cannot throw while the subtitle
		// updates.
		BackEndRule.await(() -> "KJV copy".equals(String.valueOf(shown.binding.toolbar.getSubtitle())));
	}
}
