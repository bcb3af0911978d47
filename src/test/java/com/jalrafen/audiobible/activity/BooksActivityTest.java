package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;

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
		assertTrue(genesis1.exists() && psalms1.exists());

		// The Bible tab's menu opens the audio downloads.
		main.getBiblePlayerFragment().binding.toolbar.getMenu().performIdentifierAction(R.id.action_manage_audio, 0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(BooksActivity.class.getName(), opened.getComponent().getClassName());
		BooksActivity books = Robolectric.buildActivity(BooksActivity.class, opened).setup().get();
		BibleTab.pass(100);
		// The Old Testament row: its name, then its download and delete buttons.
		List<SemanticsNode> nodes = ComposeNodes.nodes(books.getWindow().getDecorView());
		List<SemanticsNode> buttons = new ArrayList<>();
		for (SemanticsNode node : nodes.subList(nodes.indexOf(nodes.stream().filter(n -> "Old Testament".equals(ComposeNodes.text(n))).findFirst().get()), nodes.size()))
			if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()))
				buttons.add(node);
		buttons.get(1).getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
		BackEndRule.await(() -> !psalms1.exists());
		assertFalse(genesis1.exists());
		assertTrue(john1.exists());

		// Genesis's chapters come back from the media server, with their timing marks.
		BibleTab.pass(100);
		ComposeNodes.click(books.getWindow().getDecorView(), "Genesis");
		BackEndRule.await(() -> genesis1.exists() && new File(bible.getChapter(new BiblePosition(0, 1, 0)).resolveAudioFile()).exists());
		assertEquals(Files.size(backEnd.dataDir.resolve("audio/kjv_sample/01001.mp3")), genesis1.length());
		assertTrue(new File(bible.getChapter(new BiblePosition(0, 0, 0)).resolveTimingMarkFile()).exists());
		assertFalse(psalms1.exists());
	}
}
