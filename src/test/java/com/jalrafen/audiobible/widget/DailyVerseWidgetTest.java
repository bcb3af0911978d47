/*
 * Runs the app under Robolectric with the BackEndRule rule and checks the daily verse in two
 * places: a widget bound through the shadow AppWidgetManager, and the home screen's Compose card.
 * Each expects the verse at the position stored in the dailyVerseCache setting, read from the
 * current Bible. The widget test then follows a tap: InitActivity must finish, and the activity it
 * started is built as MainActivity, whose reader must open at that verse.
 */
package com.jalrafen.audiobible.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.ComposeNodes;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.DailyVerseCache;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.fragment.PlayerFragment;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class DailyVerseWidgetTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void widgetShowsTodaysVerseOfTheCurrentBibleAndItsTapOpensTheReaderThere() throws Exception
	{
		Application app = ApplicationProvider.getApplicationContext();
		BackEndRule.startProgram();
		// Drops the activities started during startup, so the next one read after the tap is the
		// tap's own.
		shadowOf(app).clearNextStartedActivities();

		// A widget on the home screen; choosing a Bible makes the app refresh it.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = 1;
		widgets.bindAppWidgetId(id, new ComponentName(app, DailyVerseWidgetProvider.class));
		Library library = BibleTab.currentSample();
		// Waits until the shadow holds a view for the widget whose verse text contains a space, so
		// an empty text is not taken for the verse.
		BackEndRule.await(() -> widgets.getViewFor(id) != null && ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_verse_text)).getText().toString().contains(" "));

		// Read after the wait above; the assertions below expect the widget to show this cached
		// position.
		DailyVerseCache today = UserSettings.getObject("dailyVerseCache", DailyVerseCache.class);
		BiblePosition position = BiblePosition.fromDotString(today.getPositionDotString());
		Bible bible = library.currentBible;
		View widget = widgets.getViewFor(id);
		// The widget shows the verse's plain text between typographic opening and closing double
		// quotes, and its citation is the formal name of the same position.
		assertEquals("\u201C" + bible.getVerse(position).getPlainText() + "\u201D",
				((TextView) widget.findViewById(R.id.widget_verse_text)).getText().toString());
		assertEquals(position.toFormalName(), ((TextView) widget.findViewById(R.id.widget_citation)).getText().toString());

		// The tap starts the launcher with the verse; the launcher passes it on and the reader opens there.
		widget.findViewById(R.id.widget_root).performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(InitActivity.class.getName(), tap.getComponent().getClassName());
		InitActivity again = Robolectric.buildActivity(InitActivity.class, tap).setup().get();
		// The intent InitActivity started is taken only once it is finishing; the test builds
		// MainActivity from it without checking its class.
		BackEndRule.await(again::isFinishing);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		PlayerFragment reader = main.getBiblePlayerFragment();
		BackEndRule.await(() -> reader.binding != null && !reader.binding.bookView.getVerses().isEmpty());
		// position.verse serves both as the reader's current verse index and as the index into its
		// verse list.
		assertEquals(position.verse, reader.binding.bookView.getCurrentVerseIndex());
		assertEquals(bible.getVerse(position).getPlainText(), reader.binding.bookView.getVerses().get(position.verse).getPlainText());
	}

	@Test
	public void homeCardShowsTheVerseOfTheBibleTheFirstRunInstalls()
	{
		MainActivity main = BackEndRule.startHome();

		// The card, built before the first run makes the recommended Bible current, changes to today's verse in it, as the widget does.
		BackEndRule.await(() -> Library.getInstance().currentBible != null);
		DailyVerseCache today = UserSettings.getObject("dailyVerseCache", DailyVerseCache.class);
		String verse = Library.getInstance().currentBible.getVerse(BiblePosition.fromDotString(today.getPositionDotString())).getPlainText();
		BackEndRule.await(() -> ComposeNodes.texts(main.getWindow().getDecorView()).contains(verse));
	}
}
