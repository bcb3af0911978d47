/*
 * Tests one highlight's whole life. A verse selected in the reader is highlighted through the
 * picker sheet, shown in the highlights list with the matching colour, recoloured from its card,
 * deleted, and restored with the snackbar's undo. The pick helper drives the Compose picker sheet
 * held by whichever fragment manager shows it.
 */
package com.jalrafen.audiobible.fragment;

import static com.jalrafen.audiobible.fragment.BookmarksFragmentTest.openSection;
import static com.jalrafen.audiobible.fragment.BookmarksFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.ComposeNodes;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighlightsFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	/** Picks the colour at swatch index (0 = colour 1) in the picker sheet the fragment manager shows, and applies it. */
	static void pick(androidx.fragment.app.FragmentManager fm, int swatch)
	{
		// Lets the sheet fragment be shown, so findFragmentByTag finds it.
		shadowOf(Looper.getMainLooper()).idle();
		View sheet = fm.findFragmentByTag("HighlightPickerBottomSheet").requireView();
		// Swatches are zero-based, while stored colours start at 1: swatch 1 stores colour 2 and
		// swatch 2 stores colour 3, as the assertions check.
		ComposeNodes.clickUnlabelled(sheet, swatch);
		ComposeNodes.click(sheet, sheet.getContext().getString(R.string.picker_apply));
		// Lets the applied colour reach the manager and the list before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aVerseSelectedInTheReaderIsHighlightedListedRecolouredDeletedAndRestored() throws Exception
	{
		MainActivity main = BookmarksFragmentTest.startAt(backEnd, 0).get();
		// Index 4 is Genesis 1:5, the reference the list card shows.
		PlayerFragment player = BookmarksFragmentTest.tapVerse(main, 4);
		BiblePosition verse = new BiblePosition(0, 0, 4);
		UserContentManager uc = UserContentManager.getInstance();
		player.requireView().findViewById(R.id.highlight_button).performClick();
		pick(player.getChildFragmentManager(), 1);
		assertEquals(2, uc.findHighlight(verse).color);

		HighlightsFragment highlights = openSection(main, R.string.highlights, HighlightsFragment.class);
		View card = row(highlights.getRecyclerView(), "Genesis 1:5");
		// The card's indicator uses the colour resource for the stored colour number.
		assertEquals(main.getColor(Highlight.getColorResource(2)),
				((ColorDrawable) card.findViewById(R.id.highlight_card_color_indicator).getBackground()).getColor());
		card.findViewById(R.id.highlight_card_edit_button).performClick();
		// A sheet opened from the list card belongs to the list fragment's parent manager, not to
		// the reader's child manager.
		pick(highlights.getParentFragmentManager(), 2);
		assertEquals(3, uc.findHighlight(verse).color);

		row(highlights.getRecyclerView(), "Genesis 1:5").findViewById(R.id.highlight_card_delete_button).performClick();
		assertNull(uc.findHighlight(verse));
		BookmarksFragmentTest.snackbarAction(main);
		assertEquals(1, highlights.getAdapter().getItemCount());
		assertEquals(3, uc.findHighlight(verse).color);
	}
}
