package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.core.content.IntentCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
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

@RunWith(RobolectricTestRunner.class)
public class VerseHistoryFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void historyListsTheOpenedChapterAndReopensIt() throws Exception
	{
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(init::isFinishing);
		Library library = Managers.get(Library.class);
		File zip = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "kjv_sample.kjv_sample.1.zip");
		Files.copy(backEnd.dataDir.resolve("bibles/kjv_sample.zip"), zip.toPath());
		library.installZip(zip.getPath(), true, new boolean[1]);
		library.setCurrentBible("kjv_sample");

		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class).setAction("newPosition");
		intent.putExtra("positionStart", new BiblePosition(0, 1, 0));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		PlayerFragment player = main.getBiblePlayerFragment();
		BackEndRule.await(() -> player.binding != null && !player.binding.bookView.getVerses().isEmpty());

		// The user-content tab lists its sections; the history row opens the history.
		main.findViewById(R.id.main_tab_user_content).performClick();
		UserContentFragment tab = (UserContentFragment) main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof UserContentFragment).findFirst().get();
		RecyclerView sections = tab.requireView().findViewById(R.id.recycler_view);
		BackEndRule.await(() -> sections.getChildCount() > 5);
		sections.getChildAt(5).performClick();
		BackEndRule.await(() -> tab.getChildFragmentManager().getFragments().size() > 1);
		Fragment history = tab.getChildFragmentManager().getFragments().get(1);
		RecyclerView list = history.requireView().findViewById(R.id.card_list_recycler_view);
		BackEndRule.await(() -> list.getChildCount() > 0);

		assertEquals(1, list.getChildCount());
		assertEquals("Genesis 2:1", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.history_card_title_text_view)).getText().toString());

		list.getChildAt(0).performClick();
		Intent reopen = shadowOf(main).getNextStartedActivity();
		assertEquals("newPosition", reopen.getAction());
		BiblePosition position = IntentCompat.getParcelableExtra(reopen, "positionStart", BiblePosition.class);
		assertEquals(1, position.chapter);
	}
}
