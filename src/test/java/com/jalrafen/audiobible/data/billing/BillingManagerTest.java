/*
 * Tests BillingManager against the rule's back end with no store running. It covers restoring
 * purchases and a rejected receipt, the purchase prompt for locked book audio, recording a
 * purchase, and the subscription on offer after start. Every test begins with start(), which
 * starts the program before taking the BillingManager instance. paidBible() builds a changed copy
 * of the sample package whose first book is free and whose text and audio map to one product. Two
 * tests make that copy the current Bible, so books 0 and 1 fall on either side of the lock.
 */
package com.jalrafen.audiobible.data.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.billing.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	private static BillingManager start()
	{
		BackEndRule.startProgram();
		return BillingManager.getInstance();
	}

	@Test
	public void restoreFindsNothingAndAReceiptTheBackEndRejectsGrantsNothing() throws Exception
	{
		BillingManager billing = start();
		billing.restorePurchases(true);
		assertFalse(billing.isOwned("tg_patron"));

		// A store receipt (set by the test: no store runs here) goes to the back end for validation.
		Product product = billing.getProduct("tg_patron");
		// The store fields are set by hand on the manager's own product object before it goes for
		// validation.
		product.familyShared = true;
		product.orderId = "receipt-7731";
		billing.validateReceipt(false, true, product);

		// The receipt id showing up in the back end's db.json proves the request arrived. A read
		// that fails, for example mid-write, counts as not yet.
		Path db = backEnd.dataDir.resolve("state/db.json");
		BackEndRule.await(() -> {
			try { return Files.exists(db) && Files.readString(db).contains("receipt-7731"); }
			catch (Exception e) { return false; }
		});
		// The rejected receipt leaves the product unowned and not refundable.
		assertFalse(billing.isOwned("tg_patron"));
		assertFalse(billing.getProduct("tg_patron").refundable);
	}

	@Test
	public void bookAudioThatNeedsAPurchaseStaysLockedAndPromptsForThePurchase() throws Exception
	{
		BillingManager billing = start();
		Library library = Library.getInstance();
		library.currentBible = paidBible();

		// Book 0 is listed in free_books and book 1 is not, so only book 1 is locked.
		BiblePosition freeBook = new BiblePosition(0, 0, 0);
		BiblePosition paidBook = new BiblePosition(1, 0, 0);
		assertTrue(billing.isAudioUnlocked(freeBook));
		assertFalse(billing.isAudioUnlocked(paidBook));

		PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		// For the locked book the call returns false and raises a dialog, picked up as the latest
		// AlertDialog.
		assertFalse(billing.showPurchasePromptIfNeeded(screen, paidBook, "test", false));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		while (shadowOf(screen).getNextStartedActivity() != null);
		// Activities started earlier are drained first. After the click and an idle main looper,
		// the next started intent is therefore the purchase screen carrying the product's SKU.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("kjv_sample.audio", shadowOf(screen).getNextStartedActivity().getStringExtra("SKU"));

		assertFalse(billing.isAudioUnlocked(paidBook));
		assertFalse(billing.isOwned("kjv_sample.audio"));
	}

	@Test
	public void aPurchaseTheAppRecordsOpensTheTextAndAudioItSells() throws Exception
	{
		BillingManager billing = start();
		Library.getInstance().currentBible = paidBible();
		BiblePosition paidBook = new BiblePosition(1, 0, 0);
		assertFalse(billing.canShowText(paidBook));
		assertFalse(billing.isAudioUnlocked(paidBook));

		// No store runs here: the test records the purchase as the store's answer would.
		billing.grantPurchase(billing.getProduct("kjv_sample.audio"), false, false);
		// One granted product unlocks both text and audio of book 1, because paidBible maps both
		// ids to it. A fresh ProductDatabase on product.db, schema version 4, shows the stored
		// row.
		assertTrue(billing.isOwned("kjv_sample.audio"));
		assertTrue(billing.canShowText(paidBook));
		assertTrue(billing.isAudioUnlocked(paidBook));
		// Stored: the next start reads it back.
		assertTrue(new ProductDatabase(BibleApplication.getContext(), "product.db", null, 4).getProducts().get("kjv_sample.audio").owned);
	}

	@Test
	public void theSubscriptionOnOfferIsKnownAfterAStartWithItsIncludedItemsAndNotOwned()
	{
		BillingManager billing = start();
		// The subscription appears only after start's asynchronous work. Its productIds list the
		// included items in order.
		BackEndRule.await(() -> billing.getProduct("sample.allaccess") != null);
		assertEquals(java.util.Arrays.asList("GOSPEL_FILM_BUY", "LETTERS_GUIDE_BUY"), billing.getProduct("sample.allaccess").productIds);
		assertFalse(billing.isOwned("sample.allaccess"));
	}

	/** The sample package, made to sell its text and audio as one product with only its first book free. */
	private static Bible paidBible() throws Exception
	{
		// The two rewritten definition files go into a new temporary directory, leaving the
		// shipped package untouched.
		Path dir = Files.createTempDirectory("paidbible");
		JSONObject info, details;
		// The zip path is relative to the working directory, and both entries are read as UTF-8
		// JSON.
		try (ZipFile zip = new ZipFile("stubs/server/data/bibles/kjv_sample.zip"))
		{
			info = new JSONObject(new String(zip.getInputStream(zip.getEntry("info.def")).readAllBytes(), "UTF-8"));
			details = new JSONObject(new String(zip.getInputStream(zip.getEntry("bible.def")).readAllBytes(), "UTF-8"));
		}
		// free_books holds book indexes as strings, and here only book 0.
		info.put("free_books", new JSONArray().put("0"));
		// Pointing both the related material and the text at the audio product makes one purchase
		// unlock both.
		details.put("related_material_id", "kjv_sample.audio");
		details.put("text_id", "kjv_sample.audio");
		Files.writeString(dir.resolve("info.def"), info.toString());
		Files.writeString(dir.resolve("bible.def"), details.toString());
		Bible paid = new Bible(dir.resolve("info.def").toString(), dir.resolve("bible.def").toString());
		// loadDetails reads the rewritten bible.def before the Bible is used.
		paid.loadDetails();
		return paid;
	}
}
