/*
 * Robolectric tests for the bookmarks section of the user-content tab, plus helpers that other
 * fragment tests reuse: open the reader at a verse, tap a verse, open a section, find list rows by
 * their text, and tap a snackbar's action. The test drives one bookmark through its whole life in
 * order. It is made from the reader, found in the list, relabelled in the editor sheet, deleted
 * and restored with undo, and finally used to move the reader back to its verse. Each step depends
 * on the state the previous one left in the shared UserContentManager.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.ComposeNodes;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BookmarksFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	/** Starts the app as the launcher does, installs the sample Bible and opens the reader at Genesis 1:verse+1. */
	public static ActivityController<MainActivity> startAt(BackEndRule backEnd, int verse) throws Exception
	{
		ActivityController<MainActivity> main = BibleTab.open(backEnd, new BiblePosition(0, 0, verse));
		PlayerFragment player = main.get().getBiblePlayerFragment();
		// Polls until the reader reports the requested zero-based index, so callers act on that
		// verse and not on whatever was current before the position was applied.
		BackEndRule.await(() -> player.binding.bookView.getCurrentVerseIndex() == verse);
		return main;
	}

	/** Taps the reader's verse at index, as a user selects a verse, and returns the reader. */
	static PlayerFragment tapVerse(MainActivity main, int index)
	{
		PlayerFragment player = main.getBiblePlayerFragment();
		// Nothing lays views out on its own here; measuring and laying out in a fixed 1000x3000
		// box creates view holders for the rows that fit, and findViewHolderForAdapterPosition
		// returns null for an index beyond them.
		player.binding.bookView.measure(0, 0);
		player.binding.bookView.layout(0, 0, 1000, 3000);
		player.binding.bookView.findViewHolderForAdapterPosition(index).itemView.performClick();
		assertEquals(index, player.binding.bookView.getCurrentVerseIndex());
		return player;
	}

	/**
	 * Builds the position-change intent the reader handles: action "newPosition" with the target
	 * under "positionStart".
	 */
	static Intent reader(BiblePosition position)
	{
		return new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class).setAction("newPosition").putExtra("positionStart", position);
	}

	/** Opens a section of the user-content tab by tapping its row, and returns the section's fragment once shown. */
	public static <T extends Fragment> T openSection(MainActivity main, int titleId, Class<T> type)
	{
		main.onTabSelected(main.findViewById(R.id.main_tab_user_content));
		RecyclerView sections = main.findViewById(R.id.recycler_view);
		click(sections, main.getString(titleId));
		// Lets the section's fragment transaction run, so the child fragment exists before the
		// search below.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Sections are shown as children of UserContentFragment, so only its child fragment
		// manager is searched; the first fragment of the wanted type wins.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof UserContentFragment)
				for (Fragment child : f.getChildFragmentManager().getFragments())
					if (type.isInstance(child))
						return type.cast(child);
		throw new AssertionError(type + " not shown");
	}

	/** Lays the list out and returns its row showing text (in any of its text views). */
	public static View row(RecyclerView list, String text)
	{
		// Only rows laid out inside the 1000x3000 box are checked, and null comes back when none
		// of them shows the text.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 3000);
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), text))
				return list.getChildAt(i);
		return null;
	}

	static void click(RecyclerView list, String text)
	{
		View row = row(list, text);
		assertNotNull(text, row);
		row.performClick();
	}

	static boolean shows(View view, String text)
	{
		// Matches the whole text exactly, not a part of it, and searches child views depth first.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** Taps the action of the snackbar shown in the activity. */
	public static void snackbarAction(FragmentActivity activity)
	{
		// Lets the snackbar posted by the previous action appear before its action view is looked
		// up in the whole window.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View action = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
		assertNotNull("no snackbar", action);
		action.performClick();
	}

	@Test
	public void aBookmarkMadeInTheReaderIsListedEditedDeletedRestoredAndOpensItsVerse() throws Exception
	{
		// Index 2 is Genesis 1:3, the reference the list card shows below.
		ActivityController<MainActivity> controller = startAt(backEnd, 2);
		MainActivity main = controller.get();
		main.findViewById(R.id.favorite_button).performClick();
		BiblePosition verse = new BiblePosition(0, 0, 2);
		UserContentManager uc = UserContentManager.getInstance();
		assertNotNull(uc.findBookmark(verse));

		BookmarksFragment bookmarks = openSection(main, R.string.bookmarks, BookmarksFragment.class);
		View card = row(bookmarks.getRecyclerView(), "Genesis 1:3");
		assertNotNull(card);

		// Edit its label in the editor sheet.
		card.findViewById(R.id.bookmark_card_edit_button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		BookmarkEditorBottomSheet sheet = (BookmarkEditorBottomSheet) bookmarks.getParentFragmentManager().findFragmentByTag("BookmarkEditorBottomSheet");
		// The editor sheet is Compose UI, so it is driven through ComposeNodes; the field showing
		// the reference is typed over with the new label.
		ComposeNodes.type(sheet.requireView(), "Genesis 1:3", "Light");
		ComposeNodes.click(sheet.requireView(), main.getString(R.string.save));
		// The save reaches the manager at once; the idle that follows lets the list rebind with
		// the new label.
		assertEquals("Light", uc.findBookmark(verse).text);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(row(bookmarks.getRecyclerView(), "Light"));

		// Delete it from the list, then undo.
		card = row(bookmarks.getRecyclerView(), "Genesis 1:3");
		card.findViewById(R.id.bookmark_card_delete_button).performClick();
		// The delete empties both the adapter and the manager at once, before any undo.
		assertEquals(0, bookmarks.getAdapter().getItemCount());
		assertNull(uc.findBookmark(verse));
		snackbarAction(main);
		assertEquals(1, bookmarks.getAdapter().getItemCount());
		assertEquals("Light", uc.findBookmark(verse).text);

		// The card opens the reader at its verse.
		controller.newIntent(reader(new BiblePosition(0, 0, 0)));
		row(bookmarks.getRecyclerView(), "Genesis 1:3").performClick();
		// The card starts an activity instead of changing the reader directly; the recorded intent
		// is handed back through newIntent, as the running home screen would receive it.
		Intent open = shadowOf(main).getNextStartedActivity();
		controller.newIntent(open);
		PlayerFragment player = main.getBiblePlayerFragment();
		BackEndRule.await(() -> player.binding.bookView.getCurrentVerseIndex() == 2);
	}
}
