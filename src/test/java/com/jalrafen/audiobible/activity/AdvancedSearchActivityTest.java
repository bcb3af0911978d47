package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.ComposeNodes;
import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel;
import com.jalrafen.audiobible.compose.search.AppError;
import com.jalrafen.audiobible.compose.search.Entry;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.search.RefSpan;
import com.jalrafen.audiobible.data.search.RelatedGroup;
import com.jalrafen.audiobible.data.search.ResultMode;
import com.jalrafen.audiobible.data.search.SearchResult;
import com.jalrafen.audiobible.data.search.VerseHit;
import com.jalrafen.audiobible.data.search.VerseScope;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void keywordAndReferenceShowStudyResultsVersesAndOpenTheReader() throws Exception
	{
		AdvancedSearchActivity activity = start();
		AdvancedSearchViewModel model = activity.getViewModel();

		// A keyword: its verses (the default mode), then its study result: the doctrine, its concordance and related groups.
		Entry light = search(model, "light", true);
		assertEquals(List.of("v01001003", "v01001004", "v01001005"), light.getVerseResult().getHits().stream().limit(3).map(VerseHit::getId).toList());
		new ResultModeChange(model).invoke(light.getId(), ResultMode.STUDY);
		SearchResult result = entry(model, "light").getResult();
		assertEquals("Light", result.getPrimary().getReference());
		assertEquals("Genesis 1:3", result.getVerse().getReference());
		assertEquals(List.of("Concordance:light", "Word Studies", "Charts"), result.getRelated().stream().map(RelatedGroup::getEdgeClass).toList());
		// Inline references in the passage link to their verses ("Gen. 1:3", "3 John 1:4").
		assertEquals(List.of("v01001003", "v03001004"), result.getPrimary().getRefSpans().stream().map(RefSpan::getVerseId).toList());

		// A reference (a new entry keeps the last mode, study): the verse with its commentary; then its verse list.
		Entry reference = search(model, "Genesis 1:1", false);
		assertEquals("In the beginning God created the heaven and the earth.", reference.getResult().getVerse().getText());
		assertTrue(reference.getResult().getPrimary().getText().startsWith("In the beginning: the opening words"));
		new ResultModeChange(model).invoke(reference.getId(), ResultMode.VERSES);
		await(() -> entry(model, "Genesis 1:1").getVerseResult() != null);
		assertEquals(List.of("Genesis 1:1"), entry(model, "Genesis 1:1").getVerseResult().getHits().stream().map(VerseHit::getRef).toList());

		// Tapping a verse opens the reader at it.
		new ReferencePositionHandler(model).invoke("v01001003");
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), reader.getComponent().getClassName());
		BiblePosition position = reader.getParcelableExtra("positionStart");
		assertEquals(new BiblePosition(0, 0, 2).toString(), position.toString());
	}

	@Test
	public void scopesNarrowVerseListsAndEmptyOrUnmatchedQueriesFindNothing() throws Exception
	{
		AdvancedSearchViewModel model = start().getViewModel();

		// An empty query is not submitted.
		new QueryUpdater(model).invoke("   ");
		new SubmitSearchAction(model).invoke();
		assertTrue(model.getEntries().getValue().isEmpty());

		// A word with no match: no study result and no verses.
		Entry none = search(model, "zebra", true);
		assertEquals(AppError.NoMatch, none.getError());
		assertEquals(AppError.NoVerseMatch, none.getVerseSearchError());

		// Scopes: "light" is only in Genesis (Old Testament, the current book), "truth" only in 3 John.
		Entry light = search(model, "light", true);
		assertEquals(8, light.getVerseResult().getTotal());
		for (Object[] scope : new Object[][] { { VerseScope.NEW_TESTAMENT, 0 }, { VerseScope.OLD_TESTAMENT, 8 }, { VerseScope.CURRENT_BOOK, 8 } })
		{
			new VerseScopeChange(model).invoke(light.getId(), (VerseScope) scope[0]);
			await(() -> !entry(model, "light").getVerseSearching());
			Entry scoped = entry(model, "light");
			if (scope[1].equals(0))
				assertEquals(AppError.NoVerseMatch, scoped.getVerseSearchError());
			else
				assertEquals(scope[1], scoped.getVerseResult().getTotal());
		}
		Entry truth = search(model, "truth", true);
		new VerseScopeChange(model).invoke(truth.getId(), VerseScope.NEW_TESTAMENT);
		await(() -> !entry(model, "truth").getVerseSearching());
		assertEquals(List.of("3 John 1:1", "3 John 1:3", "3 John 1:4", "3 John 1:8", "3 John 1:12"),
				entry(model, "truth").getVerseResult().getHits().stream().map(VerseHit::getRef).toList());
	}

	@Test
	public void aStudyPassageOfABookThatIsNotFreeShowsLockedAndOpensThePurchasePrompt() throws Exception
	{
		AdvancedSearchActivity activity = start();
		AdvancedSearchViewModel model = activity.getViewModel();
		// Here 3 John is not a free book, and the Bible's product is not owned: its word study on truth is locked.
		Managers.get(Library.class).getCurrentBible().freeBooks.remove(Integer.valueOf(2));
		new ResultModeChange(model).invoke(search(model, "truth", false).getId(), ResultMode.STUDY);
		await(() -> entry(model, "truth").getResult() != null);
		assertEquals("Truth", entry(model, "truth").getResult().getPrimary().getReference());

		View screen = activity.getWindow().getDecorView();
		String locked = activity.getString(R.string.purchase_required_to_view_study_notes_string);
		await(() -> ComposeNodes.texts(screen).contains(locked));
		assertTrue(ComposeNodes.texts(screen).stream().noneMatch(t -> t.startsWith("Truth: the word means")));
		ComposeNodes.click(screen, locked);
		assertEquals(activity.getString(R.string.purchase_study_bible_purchase_required_prompt_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Opens the Bible tab at Genesis 1:3; its menu's search item opens the study search there. */
	AdvancedSearchActivity start() throws Exception
	{
		MainActivity main = BibleTab.open(backEnd, new BiblePosition(0, 0, 2)).get();
		main.getBiblePlayerFragment().binding.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AdvancedSearchActivity.class.getName(), intent.getComponent().getClassName());
		AdvancedSearchActivity activity = Robolectric.buildActivity(AdvancedSearchActivity.class, intent).setup().get();
		assertEquals(new BiblePosition(0, 0, 2).toString(), activity.getSearchPosition().toString());
		await(() -> activity.getViewModel().getReady().getValue());
		assertFalse(activity.isFinishing()); // no hinge: the study search stays
		return activity;
	}

	/** Types the query and submits it as the search bar does; waits for the study result (and verse list). */
	static Entry search(AdvancedSearchViewModel model, String query, boolean verses)
	{
		new QueryUpdater(model).invoke(query);
		new SubmitSearchAction(model).invoke();
		await(() -> entry(model, query) != null && !model.getSearching().getValue()
				&& (!verses || entry(model, query).getVerseResult() != null || entry(model, query).getVerseSearchError() != null));
		return entry(model, query);
	}

	static Entry entry(AdvancedSearchViewModel model, String query)
	{
		return model.getEntries().getValue().stream().filter(e -> e.getQuery().equals(query)).findFirst().orElse(null);
	}

	/** Runs the main looper with the clock moving. */
	static void await(BooleanSupplier condition)
	{
		BackEndRule.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}
}
