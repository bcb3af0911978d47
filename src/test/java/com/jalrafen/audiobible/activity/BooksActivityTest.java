/*
 * Tests the audio downloads screen opened from the Bible tab menu. One test deletes the Old
 * Testament's audio and downloads one book again; the other does the same for a chapter whose
 * timing marks the server lacks. Positions count book, chapter and verse from zero, so (0, 1, 0)
 * is Genesis 2. The Compose list is read through its semantics nodes: the helpers find rows by
 * their text and act through their click actions. The download's outcome is then read from the
 * row's disabled state and from the error notifications.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.ComposeNodes;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BooksActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void deletesTheTestamentsAudioAndDownloadsABooksAgain() throws Exception
	{
		MainActivity main = BibleTab.open(backEnd, new BiblePosition(0, 0, 0)).get();
		Bible bible = Managers.get(Library.class).getCurrentBible();
		File genesis1 = new File(bible.getChapter(new BiblePosition(0, 0, 0)).resolveAudioFile());
		File psalms1 = new File(bible.getChapter(new BiblePosition(1, 0, 0)).resolveAudioFile());
		File john1 = new File(bible.getChapter(new BiblePosition(2, 0, 0)).resolveAudioFile());
		// Both Old Testament books start with their audio on the device; 3 John is checked after
		// the delete to show that the New Testament audio is kept.
		assertTrue(genesis1.exists() && psalms1.exists());

		BooksActivity books = openBooks(main);
		deleteOldTestamentAudio(books);
		// Deletion is awaited on Psalms, and Genesis is then checked at once, so both Old
		// Testament books must be gone.
		BackEndRule.await(() -> !psalms1.exists());
		assertFalse(genesis1.exists());
		assertTrue(john1.exists());

		// Genesis's chapters come back from the media server, with their timing marks.
		BibleTab.pass(100);
		ComposeNodes.click(books.getWindow().getDecorView(), "Genesis");
		// Genesis 2 is awaited as well as Genesis 1, so more than the book's first chapter has to
		// arrive.
		BackEndRule.await(() -> genesis1.exists() && new File(bible.getChapter(new BiblePosition(0, 1, 0)).resolveAudioFile()).exists());
		// Matching sizes show that the whole chapter came down from the server's copy.
		assertEquals(Files.size(backEnd.dataDir.resolve("audio/kjv_sample/01001.mp3")), genesis1.length());
		assertTrue(new File(bible.getChapter(new BiblePosition(0, 0, 0)).resolveTimingMarkFile()).exists());
		// Psalms stays deleted: only the clicked book is downloaded again.
		assertFalse(psalms1.exists());
	}

	/** The Bible tab's menu opens the audio downloads. */
	private static BooksActivity openBooks(MainActivity main)
	{
		// performIdentifierAction runs the menu item's handler the way a tap on the item would.
		main.getBiblePlayerFragment().binding.toolbar.getMenu().performIdentifierAction(R.id.action_manage_audio, 0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(BooksActivity.class.getName(), opened.getComponent().getClassName());
		BooksActivity books = Robolectric.buildActivity(BooksActivity.class, opened).setup().get();
		BibleTab.pass(100);
		return books;
	}

	/** Taps the Old Testament row's delete button (its name, then its download and delete buttons). */
	private static void deleteOldTestamentAudio(BooksActivity books)
	{
		List<SemanticsNode> nodes = ComposeNodes.nodes(books.getWindow().getDecorView());
		List<SemanticsNode> buttons = new ArrayList<>();
		// Nodes are taken in tree order from the first one whose text is Old Testament, and each
		// node with a click action from there on is collected; get() throws if no node has that
		// text.
		for (SemanticsNode node : nodes.subList(nodes.indexOf(nodes.stream().filter(n -> "Old Testament".equals(ComposeNodes.text(n))).findFirst().get()), nodes.size()))
			if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()))
				buttons.add(node);
		// The click action is invoked directly on the semantics node, with no touch event.
		buttons.get(1).getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
	}

	/** Whether the book's row shows its audio as downloaded (the row is then no longer tappable). */
	private static boolean shownDownloaded(BooksActivity books, String book)
	{
		// The walk goes up from the text node to the nearest ancestor with a click action, which
		// is taken as the row; get() throws if no node has the book's text.
		SemanticsNode row = ComposeNodes.nodes(books.getWindow().getDecorView()).stream().filter(n -> book.equals(ComposeNodes.text(n))).findFirst().get();
		while (!row.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()))
			row = row.getParent();
		return row.getConfig().contains(SemanticsProperties.INSTANCE.getDisabled());
	}

	/** The texts of the download-error notifications shown. */
	private static List<String> downloadErrors(BooksActivity books)
	{
		List<String> errors = new ArrayList<>();
		// Each notification whose title is the download-error string adds its content text to the
		// list.
		for (Notification n : shadowOf((NotificationManager) books.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (books.getString(R.string.download_error).equals(String.valueOf(shadowOf(n).getContentTitle())))
				errors.add(String.valueOf(shadowOf(n).getContentText()));
		return errors;
	}

	@Test
	public void downloadsAChapterThatHasNoTimingMarks() throws Exception
	{
		// The media server has no timing marks for Genesis 2: its audio link answer carries an empty tm_url.
		Files.delete(backEnd.dataDir.resolve("audio/kjv_sample/tm/01002.tm"));
		// The sample Bible's package holds its own copy of the timing file, so that copy is
		// deleted inside the zip too; closing the zip file system writes the change back.
		try (FileSystem zip = FileSystems.newFileSystem(backEnd.dataDir.resolve("bibles/kjv_sample.zip")))
		{
			Files.delete(zip.getPath("kjv_sample_audio/tm/01002.tm"));
		}
		// The Bible tab opens only after both deletions, so the program starts from the changed
		// package.
		MainActivity main = BibleTab.open(backEnd, new BiblePosition(0, 0, 0)).get();
		File genesis2 = new File(Managers.get(Library.class).getCurrentBible().getChapter(new BiblePosition(0, 1, 0)).resolveAudioFile());
		BooksActivity books = openBooks(main);
		deleteOldTestamentAudio(books);
		// Each poll checks that Genesis 2's audio is gone and that its row is no longer shown as
		// downloaded, so it can be tapped again.
		BackEndRule.await(() -> {
			BibleTab.pass(20);
			return !genesis2.exists() && !shownDownloaded(books, "Genesis");
		});

		ComposeNodes.click(books.getWindow().getDecorView(), "Genesis");
		// The list shows the book as downloaded once all its audio is in place; a failed download shows an error notification instead.
		BackEndRule.await(() -> {
			BibleTab.pass(20);
			return shownDownloaded(books, "Genesis") || !downloadErrors(books).isEmpty();
		});
		// An empty error list shows that the wait ended on the downloaded state and not on a
		// failure.
		assertEquals(List.of(), downloadErrors(books));
		// Genesis 2's audio has the server's full size even though no timing marks exist for it.
		assertEquals(Files.size(backEnd.dataDir.resolve("audio/kjv_sample/01002.mp3")), genesis2.length());
	}
}
