/*
 * Checks Product's expiry rules with its fields set directly and times counted back from now: a
 * subscription's trial runs trialDays from trialStartTime, a product neither a subscription nor
 * rented is expired even at its trial start, and a rental runs cooldownHours from its start, or
 * trialDays from its rental date while unstarted.
 */
package com.jalrafen.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProductTest
{
	private static final long DAY = 86_400_000L;

	@Test
	public void trialsExpireWhenTheirDaysAreUsedUp()
	{
		Product running = new Product();
		running.subscription = true;
		running.trialDays = 7;
		running.trialStartTime = System.currentTimeMillis() - 2 * DAY;
		assertFalse(running.isExpired());

		Product over = new Product();
		over.subscription = true;
		over.trialDays = 7;
		over.trialStartTime = System.currentTimeMillis() - 8 * DAY;
		assertTrue(over.isExpired());
		// A trial past its end reports zero seconds left, not a negative count.
		assertEquals(0, over.getTrialSecondsLeft());

		Product notSubscription = new Product();
		notSubscription.trialDays = 7;
		notSubscription.trialStartTime = System.currentTimeMillis();
		assertTrue(notSubscription.isExpired());
	}

	@Test
	public void purchaseTimeIsNeverBeforeTheTrialStart()
	{
		Product product = new Product();
		product.trialStartTime = 5000;
		// 3000 lies before the trial start 5000, so it is raised to 5000; the zero below is kept
		// as it is.
		product.setLastPurchaseTime(3000);
		assertEquals(5000, product.lastPurchaseTime);
		product.setLastPurchaseTime(0);
		assertEquals(0, product.lastPurchaseTime);
	}

	@Test
	public void aRentalEndsItsViewingHoursAfterItsStart()
	{
		long now = System.currentTimeMillis();
		Product rental = new Product();
		rental.setRented(true);
		rental.trialDays = 30;
		rental.cooldownHours = 48;
		rental.setRentalDateMS(now - 3 * DAY);
		assertFalse(rental.isExpired());

		rental.setRentalStartedMS(now - 47 * 3_600_000L);
		assertFalse(rental.isExpired());
		rental.setRentalStartedMS(now - 49 * 3_600_000L);
		assertTrue(rental.isExpired());

		// Never started within its days to start.
		Product unstarted = new Product();
		unstarted.setRented(true);
		unstarted.trialDays = 30;
		unstarted.setRentalDateMS(now - 31 * DAY);
		assertTrue(unstarted.isExpired());
	}
}
