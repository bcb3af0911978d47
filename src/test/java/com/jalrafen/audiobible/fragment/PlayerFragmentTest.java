package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void bibleTabShowsTheChapterOfTheInstalledBibleAtThePosition() throws Exception
	{
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(init::isFinishing);
		Library library = Managers.get(Library.class);
		File zip = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "kjv_sample.kjv_sample.1.zip");
		Files.copy(backEnd.dataDir.resolve("bibles/kjv_sample.zip"), zip.toPath());
		library.installZip(zip.getPath(), true, new boolean[1]);
		library.setCurrentBible("kjv_sample");

		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class).setAction("newPosition");
		intent.putExtra("positionStart", new BiblePosition(0, 0, 2));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		PlayerFragment shown = main.getBiblePlayerFragment();
		BackEndRule.await(() -> shown.binding != null && !shown.binding.bookView.getVerses().isEmpty());

		assertEquals(2, shown.binding.bookView.getCurrentVerseIndex());
		assertTrue(shown.binding.bookView.getVerses().get(0).getPlainText().startsWith("In the beginning"));
		assertEquals("3", shown.binding.verseButton.getText().toString());
	}
}
