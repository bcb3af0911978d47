/*
 * One Robolectric test that makes a purchase when no store answers. It checks that the billing
 * manager uses the Google store and that the purchase screen shows its nothing-available message.
 * It then starts a purchase, runs the buy activity that this starts, and expects an error dialog
 * and no ownership.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.googlebilling.GoogleBuyActivity;
import com.jalrafen.googlebilling.GoogleStore;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void buyingWithNoStorePresentEndsUnpaidAndGrantsNothing()
	{
		BackEndRule.startProgram();
		BillingManager billing = BillingManager.getInstance();
		// The billing manager's store must be the Google implementation, even though no store
		// responds in this test.
		assertTrue(billing.getStore() instanceof GoogleStore);

		// No store answers with prices, so the purchase screen has nothing to offer.
		PurchaseActivity purchases = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		// With no prices from the store, the empty-list container is shown with its "nothing
		// available" title.
		assertEquals(View.VISIBLE, purchases.binding.cardListEmptyListTextContainer.getVisibility());
		assertEquals(purchases.getString(R.string.purchase_nothing_available_title),
				purchases.binding.cardListEmptyListTitleTextView.getText().toString());

		// "tg_patron" is the product asked for; the purchase is handed to GoogleBuyActivity
		// through a started intent.
		billing.purchase(purchases, "tg_patron");
		Intent buy = shadowOf(purchases).getNextStartedActivity();
		assertEquals(GoogleBuyActivity.class.getName(), buy.getComponent().getClassName());
		// The buy activity has to be built for its purchase flow to run; its failure then shows an
		// alert dialog, which is waited for.
		Robolectric.buildActivity(GoogleBuyActivity.class, buy).setup();
		BackEndRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals(purchases.getString(R.string.play_store_error_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// After the failed flow, the product is still not owned.
		assertFalse(billing.isOwned("tg_patron"));
	}
}
