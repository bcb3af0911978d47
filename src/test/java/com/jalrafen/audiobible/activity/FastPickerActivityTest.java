/*
 * Tests the fast book, chapter and verse picker: starting from the reader at the first position,
 * taps in turn "Ps", "1" and "5" on the picker's levels, then hands the picker's result back to
 * the main screen. A tap lays out the grid of the level currently on top and clicks the first cell
 * whose text matches exactly, searching each cell's views in depth-first order. Afterwards the
 * reader must show verse 5 of Psalm 1.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.fragment.FastPickerFragment;
import com.jalrafen.audiobible.fragment.PlayerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FastPickerActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	/**
	 * A depth-first search that returns true as soon as any TextView in the tree reads exactly the
	 * text, so "1" does not match "10".
	 */
	private static boolean shows(View view, String text)
	{
		if (view instanceof TextView)
			return text.equals(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** Taps the cell of the picker's shown level that reads the text. */
	private static void tap(FastPickerActivity picker, String text)
	{
		// Lets time pass first, so the level opened by the previous tap has been added and filled.
		BibleTab.pass(100);
		List<androidx.fragment.app.Fragment> fragments = picker.getSupportFragmentManager().getFragments();
		// Each level is a new fragment, and the most recently added one is the one on screen.
		RecyclerView grid = ((FastPickerFragment) fragments.get(fragments.size() - 1)).binding.fastPickerGrid;
		// A RecyclerView creates its child views only during layout; without this fixed 1000 by
		// 4000 layout getChildCount would stay 0 and no cell could be found.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1000, 4000);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (shows(grid.getChildAt(i), text))
			{
				grid.getChildAt(i).performClick();
				return;
			}
		// Fails the test when no cell on screen has the text.
		throw new AssertionError("no cell reads " + text);
	}

	@Test
	public void pickingBookChapterAndVerseShowsThatVerse() throws Exception
	{
		MainActivity main = BibleTab.open(backEnd, new BiblePosition(0, 0, 0)).get();
		PlayerFragment shown = main.getBiblePlayerFragment();
		shown.binding.bookButton.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		FastPickerActivity picker = Robolectric.buildActivity(FastPickerActivity.class, pick.intent).setup().get();

		tap(picker, "Ps");
		tap(picker, "1");
		tap(picker, "5");
		assertTrue(picker.isFinishing());
		// Passes the picker's result intent back to the main screen, as the system would on the
		// picker's finish.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// Psalm 1 has six verses, so the wait ends when the chapter has loaded.
		BackEndRule.await(() -> shown.binding.bookView.getVerses().size() == 6);

		// The index is zero-based: verse 5 is at index 4.
		assertEquals(4, shown.binding.bookView.getCurrentVerseIndex());
		assertEquals("5", shown.binding.verseButton.getText().toString());
		assertTrue(shown.binding.bookButton.getText().toString().startsWith("Ps"));
	}
}
