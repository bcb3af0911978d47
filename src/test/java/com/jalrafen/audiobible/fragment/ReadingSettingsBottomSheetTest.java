/*
 * Opens the reading settings sheet from the Bible tab's toolbar and drives its Compose content
 * through semantics nodes: the text size slider, the serif font card and a background swatch. It
 * then lays out the book view at a fixed size and checks the first verse's text size and typeface
 * and the book view's background color. BibleTab.pass separates each step from the next.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.ComposeNodes;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.jvm.functions.Function1;

@RunWith(RobolectricTestRunner.class)
public class ReadingSettingsBottomSheetTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	@SuppressWarnings("unchecked")
	public void theTextSizeSliderFontAndBackgroundChangeTheBibleText() throws Exception
	{
		MainActivity main = BibleTab.open(backEnd, new BiblePosition(0, 0, 0)).get();
		PlayerFragment shown = main.getBiblePlayerFragment();
		// The Bible tab's header menu opens the sheet.
		shown.binding.toolbar.getMenu().performIdentifierAction(R.id.action_reading_settings, 0);
		BibleTab.pass(100);
		// The sheet is a child of the player fragment, found under the tag "ReadingSettings", not
		// a fragment of the activity itself.
		ReadingSettingsBottomSheet sheet = (ReadingSettingsBottomSheet) shown.getChildFragmentManager().findFragmentByTag("ReadingSettings");

		// The slider steps through ReadingSettingsActivity.fontSizes(): step 7 is 28.
		for (SemanticsNode node : ComposeNodes.nodes(sheet.getDialog().getWindow().getDecorView()))
		{
			// The first node that exposes a SetProgress action is taken as the slider. Nodes
			// without one yield null through the fallback, and the loop stops after a single
			// invoke.
			AccessibilityAction<Function1<Float, Boolean>> setProgress = node.getConfig().getOrElseNullable(SemanticsActions.INSTANCE.getSetProgress(), () -> null);
			if (setProgress != null)
			{
				setProgress.getAction().invoke(7f);
				break;
			}
		}
		BibleTab.pass(100);

		// The Font tab's serif card, then the Colors tab's second row (the background): its cream swatch (the fourth).
		View content = sheet.getDialog().getWindow().getDecorView();
		// A tab is selected and time is passed before any item of that tab is clicked, both for
		// the font card and for the color swatch.
		ComposeNodes.click(content, main.getString(R.string.reading_settings_font_tab));
		BibleTab.pass(1_000);
		ComposeNodes.click(content, main.getString(R.string.font_serif));
		ComposeNodes.click(content, main.getString(R.string.reading_settings_colors_tab));
		BibleTab.pass(1_000);
		ComposeNodes.clickUnlabelled(content, 5 + 3);
		BibleTab.pass(100);

		// The book view is measured and laid out at 1000 by 2000 pixels before its first child is
		// read as a verse TextView.
		shown.binding.bookView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		shown.binding.bookView.layout(0, 0, 1000, 2000);
		TextView verse = (TextView) shown.binding.bookView.getChildAt(0);
		// The size is compared in pixels, as 28 sp times the display's scaledDensity, within 0.01;
		// for example, a scaledDensity of 2 gives 56.
		assertEquals(28f * main.getResources().getDisplayMetrics().scaledDensity, verse.getTextSize(), 0.01f);
		assertEquals(Typeface.SERIF, verse.getTypeface());
		assertEquals(main.getColor(R.color.cn_cream_color), ((ColorDrawable) shown.binding.bookView.getBackground()).getColor());
	}
}
