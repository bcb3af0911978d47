package com.jalrafen.audiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.fragment.TvLoginFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the program as the launcher does (run under a television configuration) and opens the screen it routes to. */
public final class TvStart
{
	/** Runs InitActivity with the given intent until it starts the next screen, and returns that screen's intent. */
	public static Intent launch(Intent intent)
	{
		// The television configuration also sets the UI mode that DeviceUtils.isTelevision() reads.
		UiModeManager uiMode = (UiModeManager) ApplicationProvider.getApplicationContext().getSystemService(Context.UI_MODE_SERVICE);
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		if (intent == null)
			intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(ApplicationProvider.getApplicationContext(), InitActivity.class);
		InitActivity init = Robolectric.buildActivity(InitActivity.class, intent).setup().get();
		BackEndRule.await(init::isFinishing);
		return shadowOf(init).getNextStartedActivity();
	}

	/** Starts the program and opens the home it routes to. */
	public static <T extends Activity> ActivityController<T> home(Class<T> kind)
	{
		Intent next = launch(null);
		if (!next.getComponent().getClassName().equals(kind.getName()))
			throw new AssertionError("opened " + next.getComponent());
		return Robolectric.buildActivity(kind, next).setup();
	}

	/**
	 * The TV home of a user who has bought a published store item (letters_guide_buy): the payment is the test's own call
	 * on the stand-in; the user signs in on the Account tab, which restores the purchases, and starts the program again.
	 * The home tab shows only to such an owner.
	 */
	public static TvMainActivity ownerHome(BackEndRule backEnd)
	{
		backEnd.server.recordPayment("u-demo", "letters_guide_buy");
		signIn(home(TvMainActivity.class).get());
		BackEndRule.await(() -> BillingManager.getInstance().isOwned("LIGHT-HOUSE-SPECIAL-SKU"));
		TvMainActivity home = home(TvMainActivity.class).get();
		if (home.binding.tvMainHomeButton.getVisibility() != View.VISIBLE)
			throw new AssertionError("no home tab for the owner");
		return home;
	}

	/** Opens the Account tab (the page its button names) and signs the sample user in there. */
	public static void signIn(TvMainActivity home)
	{
		home.binding.tvMainAccountButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TvLoginFragment account = (TvLoginFragment) ((TvMainActivity.TvFragmentPagerAdapter) home.binding.tvMainViewPager.getAdapter())
				.fragments.get((Integer) home.binding.tvMainAccountButton.getTag());
		account.binding.tvLoginEmailEditText.setText("demo@example.org");
		account.binding.tvLoginPasswordEditText.setText("demo");
		account.binding.tvLoginSignInButton.performClick();
	}
}
