/*
 * Follows one verse note across two screens. It is written from the reader's note button, found in
 * the notes section's list, edited through that row's sheet, deleted, and restored with the
 * snackbar's action. The write helper serves both edit paths. Each step also reads
 * UserContentManager, so the stored note is checked as well as the list. BookmarksFragmentTest's
 * helpers open the activity, tap a verse and find rows.
 */
package com.jalrafen.audiobible.fragment;

import static com.jalrafen.audiobible.fragment.BookmarksFragmentTest.openSection;
import static com.jalrafen.audiobible.fragment.BookmarksFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.ComposeNodes;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserNotesFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	/** Writes text into the note sheet the fragment manager shows, and saves. */
	static void write(androidx.fragment.app.FragmentManager fm, String text)
	{
		shadowOf(Looper.getMainLooper()).idle();
		// The sheet is looked up by tag in whichever manager showed it: the player's child manager
		// from the reader, the notes fragment's parent manager from a list row. The idle before it
		// lets the sheet's transaction commit.
		View sheet = fm.findFragmentByTag("UserNoteEditorBottomSheet").requireView();
		ComposeNodes.type(sheet, sheet.getContext().getString(R.string.bookmark_note), text);
		ComposeNodes.click(sheet, sheet.getContext().getString(R.string.save));
		// A second idle lets the save and the sheet's closing finish before the caller reads the
		// stored note.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNoteWrittenOnAVerseSelectedInTheReaderIsListedEditedInItsSheetDeletedAndRestored() throws Exception
	{
		MainActivity main = BookmarksFragmentTest.startAt(backEnd, 0).get();
		PlayerFragment player = BookmarksFragmentTest.tapVerse(main, 1);
		// This is the position that tapVerse(main, 1) selects, so the note written from the reader
		// is looked up by it.
		BiblePosition verse = new BiblePosition(0, 0, 1);
		UserContentManager uc = UserContentManager.getInstance();
		player.requireView().findViewById(R.id.note_button).performClick();
		write(player.getChildFragmentManager(), "Waters");
		assertEquals("Waters", uc.findUserNote(verse).text);

		UserNotesFragment notes = openSection(main, R.string.user_notes_title, UserNotesFragment.class);
		assertNotNull(row(notes.getRecyclerView(), "Waters"));
		row(notes.getRecyclerView(), "Waters").findViewById(R.id.user_note_card_edit_button).performClick();
		write(notes.getParentFragmentManager(), "Deep waters");
		assertEquals("Deep waters", uc.findUserNote(verse).text);
		assertNotNull(row(notes.getRecyclerView(), "Deep waters"));

		row(notes.getRecyclerView(), "Deep waters").findViewById(R.id.user_note_card_delete_button).performClick();
		assertNull(uc.findUserNote(verse));
		// The snackbar's action brings the deleted note back, so the list holds one row again and
		// the stored text is the edited one.
		BookmarksFragmentTest.snackbarAction(main);
		assertEquals(1, notes.getAdapter().getItemCount());
		assertEquals("Deep waters", uc.findUserNote(verse).text);
	}
}
