/*
 * Drives the TV account page through a whole sign-in cycle against BackEndRule's back end: a wrong
 * password, then a correct one, then sign-out. Each step clicks a button on the page's binding and
 * then waits with BackEndRule.await for a dialog or container to change, because sign-in ends
 * asynchronously and an immediate check would race it. After each wait the test reads
 * LoginManager's shared instance to confirm the signed-in state.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.TvStart;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.login.LoginManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvLoginFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void signsInShowsTheAccountAndSignsOut()
	{
		TvMainActivity home = TvStart.home(TvMainActivity.class).get();
		home.binding.tvMainAccountButton.performClick();
		// Idling lets the pager switch to the account page before its binding is read; that page
		// is the pager adapter's fragment at index 2.
		shadowOf(Looper.getMainLooper()).idle();
		TvLoginFragment page = (TvLoginFragment) ((TvMainActivity.TvFragmentPagerAdapter) home.binding.tvMainViewPager.getAdapter()).fragments.get(2);
		assertEquals(View.VISIBLE, page.binding.tvLoginInputContainer.getVisibility());

		// A wrong password leaves the user signed out with a message.
		page.binding.tvLoginEmailEditText.setText("demo@example.org");
		page.binding.tvLoginPasswordEditText.setText("wrong");
		page.binding.tvLoginSignInButton.performClick();
		// The dialog's arrival shows that the wrong-password attempt has finished, so the
		// signed-out check after it is not made too early.
		BackEndRule.await(() -> ShadowDialog.getLatestDialog() != null);
		assertFalse(LoginManager.getInstance().isLoggedIn());
		ShadowDialog.getLatestDialog().dismiss();

		// Only the password changes; the email field keeps the text set above.
		page.binding.tvLoginPasswordEditText.setText("demo");
		page.binding.tvLoginSignInButton.performClick();
		BackEndRule.await(() -> page.binding.tvLoginDetailsContainer.getVisibility() == View.VISIBLE);
		assertEquals("demo@example.org", page.binding.tvLoginAccountEmailTextView.getText().toString());
		assertTrue(LoginManager.getInstance().isLoggedIn());

		page.binding.tvLoginSignOutButton.performClick();
		BackEndRule.await(() -> page.binding.tvLoginInputContainer.getVisibility() == View.VISIBLE);
		assertFalse(LoginManager.getInstance().isLoggedIn());
	}
}
