package com.jalrafen.audiobible.data.bibleextensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BibleExtensionManagerTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	/** The first check runs before any Bible is current; the package's links still reach the Bible selected later. */
	@Test
	public void extensionsSavedBeforeABibleIsCurrentAreLinkedToItsVerses() throws Exception
	{
		BackEndRule.startProgram();
		Library library = Managers.get(Library.class);
		assertNull(library.currentBible);
		// Time for a first check to fetch and save the server's package (it takes well under a second here).
		long end = System.currentTimeMillis() + 3000;
		BackEndRule.await(() -> System.currentTimeMillis() > end || DatabaseUtils.queryNumEntries(
				BibleExtensionManager.getInstance().getDatabase().getReadableDatabase(), "extensions") == 2);

		BibleTab.currentSample();

		BibleExtensionManager manager = BibleExtensionManager.getInstance();
		BackEndRule.await(() -> manager.getExtensions(new BiblePosition(0, 0, 0)).length > 0);
		assertEquals("[The creation account]", Arrays.toString(Arrays.stream(manager.getExtensions(new BiblePosition(0, 0, 0))).map(e -> e.title).toArray()));
	}
}
