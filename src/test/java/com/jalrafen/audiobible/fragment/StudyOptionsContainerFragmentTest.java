/*
 * Walks the study tab of MainActivity through its child fragments: the options list, the
 * related-material list, an image grid, a note view and the image viewer. The container adds each
 * page as a child. top returns its last child, list and rows read a page's sectioned list, click
 * taps a row by its text, and back pops the container until a page of a given class is on top. The
 * first test also checks through assertPrompt that locked material shows a purchase prompt. The
 * second recreates the activity with pages open and checks back handling.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StudyOptionsContainerFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void studyTabOpensNotesListsImageGridAndViewer() throws Exception
	{
		Library library = BibleTab.install(backEnd);
		// Book 0 is saved as the current Bible position, so the options list shows that book's
		// material after the Bible's own.
		UserSettings.setObject("currentBiblePosition", new BiblePosition(0, 0, 0));

		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		View studyTab = main.findViewById(R.id.main_tab_study);
		assertEquals(View.VISIBLE, studyTab.getVisibility());
		studyTab.performClick();
		// The wait needs both the options fragment on top and its list with an adapter, because
		// list returns null until then.
		BackEndRule.await(() -> top(main) instanceof StudyOptionsFragment && list(top(main)) != null);
		StudyOptionsContainerFragment container = (StudyOptionsContainerFragment) top(main).getParentFragment();

		// The Bible's own material, then Genesis's (the saved position's book).
		assertEquals(List.of("Bible study", "Study helps", "Chart of the days of creation",
				"Genesis", "Notes on the creation", "The days of creation"), rows(top(main)));

		// The helps list: notes and pictures in sections.
		click(top(main), "Study helps");
		BackEndRule.await(() -> top(main) instanceof RelatedMaterialListFragment && list(top(main)) != null);
		assertEquals(List.of("Notes", "Genesis 1", "3 John", "Pictures", "Pictures of creation"), rows(top(main)));

		click(top(main), "Pictures of creation");
		BackEndRule.await(() -> top(main) instanceof RelatedMaterialImageGridFragment
				&& ((RelatedMaterialImageGridFragment) top(main)).recyclerView.getAdapter() != null);
		RecyclerView grid = ((RelatedMaterialImageGridFragment) top(main)).recyclerView;
		assertEquals(2, grid.getAdapter().getItemCount());

		// The Bible's own material is locked (its product is not owned): a card, or a note of the list, shows the purchase prompt.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		grid.getChildAt(0).performClick();
		assertPrompt(main);
		// back pops pages until the list page is on top again, and then its locked note row is
		// clicked.
		back(container, RelatedMaterialListFragment.class);
		click(top(main), "Genesis 1");
		assertPrompt(main);
		// A locked note leaves the list page on top: the prompt appears instead of a new page.
		assertTrue(top(main) instanceof RelatedMaterialListFragment);

		// Genesis's own (free) note opens in the study tree, its picture in the image viewer.
		back(container, StudyOptionsFragment.class);
		click(top(main), "Notes on the creation");
		BackEndRule.await(() -> top(main) instanceof RelatedMaterialNoteFragment);
		RelatedMaterialNoteFragment note = (RelatedMaterialNoteFragment) top(main);
		// history.get(0) is the first page loaded into the study tree view.
		assertTrue(note.studyTreeView.history.get(0).html.contains("God creates the heaven and the earth"));
		// The note's web view is given the page template with the note's text in its body.
		BackEndRule.await(() -> shadowOf(note.studyTreeView.webView).getLastLoadDataWithBaseURL() != null);
		// The (?s) flag lets . match line breaks, so the note text may sit anywhere inside a body
		// tag with any attributes.
		assertTrue(shadowOf(note.studyTreeView.webView).getLastLoadDataWithBaseURL().data
				.matches("(?s).*<body[^>]*>.*God creates the heaven and the earth.*</body>.*"));

		back(container, StudyOptionsFragment.class);
		click(top(main), "The days of creation");
		BackEndRule.await(() -> top(main) instanceof ImageViewerFragment);
		assertEquals("The days of creation",
				((ImageViewerFragment) top(main)).getBinding().descriptionTextView.getText().toString());
	}

	@Test
	public void backAfterRecreatingWithOpenPagesReturnsToTheStudyRoot() throws Exception
	{
		BibleTab.install(backEnd);
		UserSettings.setObject("currentBiblePosition", new BiblePosition(0, 0, 0));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class)).setup();
		MainActivity before = controller.get();
		before.findViewById(R.id.main_tab_study).performClick();
		BackEndRule.await(() -> top(before) instanceof StudyOptionsFragment && list(top(before)) != null);
		click(top(before), "Study helps");
		BackEndRule.await(() -> top(before) instanceof RelatedMaterialListFragment && list(top(before)) != null);
		click(top(before), "Pictures of creation");
		BackEndRule.await(() -> top(before) instanceof RelatedMaterialImageGridFragment);

		// Rotation: the study tab is selected again.
		MainActivity main = controller.recreate().get();
		// Idling the main looper runs work posted by the recreated activity before the tab's state
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		View studyTab = main.findViewById(R.id.main_tab_study);
		assertTrue(studyTab.isActivated());

		// Back leaves the study tab (for the home tab) without an error.
		for (int i = 0; i < 3 && studyTab.isActivated(); i++)
		{
			// Back is pressed at most three times and stops as soon as the study tab is no longer
			// activated.
			main.getOnBackPressedDispatcher().onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(studyTab.isActivated());

		studyTab.performClick();
		BackEndRule.await(() -> top(main) instanceof StudyOptionsFragment && list(top(main)) != null);
		assertEquals("Bible study", rows(top(main)).get(0));
	}

	/**
	 * The latest dialog must be showing with the purchase-required title. It is then dismissed and
	 * ShadowAlertDialog is reset, so a later call cannot pick up this same dialog.
	 */
	static void assertPrompt(MainActivity main)
	{
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(main.getString(R.string.purchase_study_bible_purchase_required_prompt_title), shadowOf(prompt).getTitle().toString());
		prompt.dismiss();
		ShadowAlertDialog.reset();
	}

	/**
	 * Each pass records the child back stack size, requires container.onBackPressed to report that
	 * it handled back, and waits until the stack is smaller, so every pass removes at least one
	 * entry.
	 */
	static void back(StudyOptionsContainerFragment container, Class<?> to)
	{
		while (!to.isInstance(top((MainActivity) container.requireActivity())))
		{
			int entries = container.getChildFragmentManager().getBackStackEntryCount();
			assertTrue(container.onBackPressed());
			BackEndRule.await(() -> container.getChildFragmentManager().getBackStackEntryCount() < entries);
		}
	}

	/** The child the study tab shows last (children are added, not replaced). */
	static Fragment top(MainActivity main)
	{
		// Only the first added StudyOptionsContainerFragment is looked at. With none added, or
		// with no children, the result is null.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof StudyOptionsContainerFragment && f.isAdded())
			{
				List<Fragment> children = f.getChildFragmentManager().getFragments();
				return children.isEmpty() ? null : children.get(children.size() - 1);
			}
		return null;
	}

	/**
	 * Returns null while the fragment has no view, no view with the id list_view, or a list
	 * without an adapter, which lets callers poll it inside await.
	 */
	static ListView list(Fragment f)
	{
		View v = f.getView();
		ListView list = v == null ? null : v.findViewById(R.id.list_view);
		return list == null || list.getAdapter() == null ? null : list;
	}

	/**
	 * ItemInfo rows give their text and any other item is cast to String, so section headers such
	 * as "Notes" and "Pictures" appear among the rows as plain entries.
	 */
	static List<String> rows(Fragment f)
	{
		SectionedListAdapter adapter = (SectionedListAdapter) list(f).getAdapter();
		return adapter.items.stream().map(o -> o instanceof SectionedListAdapter.ItemInfo ? ((SectionedListAdapter.ItemInfo) o).text : (String) o).toList();
	}

	/**
	 * The row's index among rows is passed as both position and id; a text that is not present
	 * gives -1.
	 */
	static void click(Fragment f, String text)
	{
		ListView list = list(f);
		int index = rows(f).indexOf(text);
		list.performItemClick(null, index, index);
	}
}
