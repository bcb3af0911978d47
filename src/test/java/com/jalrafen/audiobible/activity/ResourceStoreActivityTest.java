package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoryItemsFragment;
import com.jalrafen.audiobible.fragment.ResourceStoreItemDetailsFragment;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourceStoreActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void storeListsTheCatalogAndABuyStaysUnpaid()
	{
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(init::isFinishing);
		// The provider named by the settings loads the server's media catalog; the unpublished item is left out.
		ResourceManager resources = ResourceManager.getInstance();
		BackEndRule.await(() -> resources.getResources().length == 3);
		assertNull(resources.getResourceById("draft_sermon"));
		List<String> categories = new ArrayList<>();
		for (Category category : resources.getProvider().getCategories())
			categories.add(category.name);
		categories.sort(null);
		assertEquals(List.of("Audio", "Books", "Free", "Video"), categories);

		// A category row's click opens its items.
		Intent items = new Intent(ApplicationProvider.getApplicationContext(), ResourceStoreCategoryItemsActivity.class)
				.putExtra("resourceCategory", "Video").putExtra("title", "Video");
		ResourceStoreCategoryItemsActivity list = Robolectric.buildActivity(ResourceStoreCategoryItemsActivity.class, items).setup().get();
		ResourceStoreCategoryItemsFragment listFragment = (ResourceStoreCategoryItemsFragment) list.getSupportFragmentManager().getFragments().get(0);
		BackEndRule.await(() -> listFragment.binding.itemsRecycler.getAdapter() != null);
		assertEquals(1, listFragment.binding.itemsRecycler.getAdapter().getItemCount());

		// An item's click opens its details; buying goes to the store, which answers unpaid.
		Intent details = new Intent(ApplicationProvider.getApplicationContext(), ResourceStoreItemDetailsActivity.class)
				.putExtra("resourceID", "gospel_film");
		ResourceStoreItemDetailsActivity detailsActivity = Robolectric.buildActivity(ResourceStoreItemDetailsActivity.class, details).setup().get();
		ResourceStoreItemDetailsFragment detailsFragment = (ResourceStoreItemDetailsFragment) detailsActivity.getSupportFragmentManager().getFragments().get(0);
		assertEquals("The Gospel Film", detailsFragment.binding.resourceDetailsTitleTextView.getText().toString());
		ExternalResource film = resources.getResourceById("gospel_film");
		detailsFragment.startPurchase(film, false);
		BackEndRule.await(() -> true);
		Product product = BillingManager.getInstance().findProductForResource(film);
		assertNotNull(product);
		assertFalse(BillingManager.getInstance().isOwned("gospel_film_buy"));
	}
}
