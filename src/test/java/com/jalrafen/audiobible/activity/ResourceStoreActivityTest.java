/*
 * Robolectric tests for the media store. They load the server's catalogue through ResourceManager,
 * then open category lists, item details, search, download, playback and purchase. Most screens
 * are built directly from hand-made intents with resource ids. The last two tests start from the
 * home menu's "Media store" row instead. download opens an item's details, taps Download and waits
 * for the file. assertLoads checks which image URL Glide was given for an image view.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.databinding.FragmentResourceStoreItemDetailsBinding;
import com.jalrafen.audiobible.fragment.DynamicMenuFragmentTest;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoryItemsFragment;
import com.jalrafen.audiobible.fragment.ResourceStoreItemDetailsFragment;
import com.jalrafen.audiobible.fragment.TvBibleFragmentTest;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ResourceStoreActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void storeListsTheCatalogAndABuyStaysUnpaid()
	{
		BackEndRule.startProgram();
		// The provider named by the settings loads the server's media catalog; the unpublished item is left out.
		ResourceManager resources = ResourceManager.getInstance();
		// The catalogue loads asynchronously. Three resources are expected because the unpublished
		// item is dropped.
		BackEndRule.await(() -> resources.getResources().length == 3);
		assertNull(resources.getResourceById("draft_sermon"));
		List<String> categories = new ArrayList<>();
		for (Category category : resources.getProvider().getCategories())
			categories.add(category.name);
		// The provider's order is not part of the check, so the names are sorted into natural
		// order first. Four categories come from only three published items.
		categories.sort(null);
		assertEquals(List.of("Audio", "Books", "Free", "Video"), categories);

		// A category row's click opens its items.
		Intent items = new Intent(ApplicationProvider.getApplicationContext(), ResourceStoreCategoryItemsActivity.class)
				.putExtra("resourceCategory", "Video").putExtra("title", "Video");
		ResourceStoreCategoryItemsActivity list = Robolectric.buildActivity(ResourceStoreCategoryItemsActivity.class, items).setup().get();
		ResourceStoreCategoryItemsFragment listFragment = (ResourceStoreCategoryItemsFragment) list.getSupportFragmentManager().getFragments().get(0);
		// The list's adapter is set only once the items are ready, so the test waits for it before
		// counting them.
		BackEndRule.await(() -> listFragment.binding.itemsRecycler.getAdapter() != null);
		assertEquals(1, listFragment.binding.itemsRecycler.getAdapter().getItemCount());

		// An item's click opens its details; buying goes to the store, which answers unpaid.
		Intent details = new Intent(ApplicationProvider.getApplicationContext(), ResourceStoreItemDetailsActivity.class)
				.putExtra("resourceID", "gospel_film");
		ResourceStoreItemDetailsActivity detailsActivity = Robolectric.buildActivity(ResourceStoreItemDetailsActivity.class, details).setup().get();
		ResourceStoreItemDetailsFragment detailsFragment = (ResourceStoreItemDetailsFragment) detailsActivity.getSupportFragmentManager().getFragments().get(0);
		assertEquals("The Gospel Film", detailsFragment.binding.resourceDetailsTitleTextView.getText().toString());
		// Locked: no store answers with prices, so the rent and buy offers keep their place unlabelled; nothing opens or downloads.
		assertEquals(View.INVISIBLE, detailsFragment.binding.resourceDetailsRentButton.getVisibility());
		assertEquals(View.INVISIBLE, detailsFragment.binding.resourceDetailsBuyButton.getVisibility());
		assertEquals(View.GONE, detailsFragment.binding.resourceDetailsOpenButton.getVisibility());
		assertEquals(View.GONE, detailsFragment.binding.resourceDetailsDownloadButton.getVisibility());
		ExternalResource film = resources.getResourceById("gospel_film");
		detailsFragment.startPurchase(film, false);
		BackEndRule.await(() -> true);
		// The film has a matching product, yet the "gospel_film_buy" product must not be owned
		// after the purchase attempt.
		Product product = BillingManager.getInstance().findProductForResource(film);
		assertNotNull(product);
		assertFalse(BillingManager.getInstance().isOwned("gospel_film_buy"));
	}

	/**
	 * The device media player is replaced by the shadow from TvBibleFragmentTest for this test.
	 */
	@Test
	@Config(shadows = TvBibleFragmentTest.DeviceMediaPlayer.class)
	public void searchFindsAFreeItemThatDownloadsAndPlaysAndAnOwnedBookGoesToAReader() throws Exception
	{
		InitActivity init = BackEndRule.startProgram();
		ResourceManager resources = ResourceManager.getInstance();
		BackEndRule.await(() -> resources.getResources().length == 3);

		// Search by title; the result opens its details.
		ResourceStoreSearchActivity search = Robolectric.buildActivity(ResourceStoreSearchActivity.class).setup().get();
		search.binding.searchInput.setText("genesis");
		// The adapter already holds one match when the text is set, but the main looper has to
		// idle before its row exists as a child view to click.
		assertEquals(1, search.binding.recyclerView.getAdapter().getItemCount());
		shadowOf(Looper.getMainLooper()).idle();
		search.binding.recyclerView.getChildAt(0).performClick();
		Intent opened = shadowOf(search).getNextStartedActivity();
		assertEquals("genesis_audio", opened.getStringExtra("resourceID"));

		// The free item downloads from its details, then plays on the audio service.
		ResourceStoreItemDetailsFragment audio = download(opened);
		ExternalResource genesis = resources.getResourceById("genesis_audio");
		// Every media source is given a 16,000 ms duration and no preparation delay, so playback
		// can start without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(16_000, 0));
		audio.playButton.performClick();
		BackEndRule.await(() -> audio.activityHelper.isPlaying(genesis));

		// A book the test itself owns downloads, and Open hands it to a reader through the FileProvider.
		ExternalResource book = resources.getResourceById("letters_guide");
		// The book is marked as owned directly on its product, so its details offer Download and
		// Open without any purchase.
		BillingManager.getInstance().findProductForResource(book).purchased = true;
		ResourceStoreItemDetailsFragment reader = download(new Intent(ApplicationProvider.getApplicationContext(), ResourceStoreItemDetailsActivity.class)
				.putExtra("resourceID", "letters_guide"));
		reader.binding.resourceDetailsOpenButton.performClick();
		Intent chooser = shadowOf(reader.requireActivity()).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The book reaches the reader through the app's FileProvider authority, with the EPUB MIME
		// type set.
		assertEquals("org.dortefen.lcmbible.fileprovider", view.getData().getAuthority());
		assertEquals("application/epub+zip", view.getType());
		// The content URI is queried through a resolver, and its SIZE column must equal the
		// downloaded file's length. try-with-resources closes the cursor.
		try (Cursor file = init.getContentResolver().query(view.getData(), null, null, null, null))
		{
			assertTrue(file.moveToFirst());
			assertEquals(new File(book.downloadLink.resolveUrl()).length(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h1600dp")
	public void anItemsDetailsShowItsDescriptionActorsAndCoverArt()
	{
		// Home menu row → Store → search → the found item.
		MainActivity main = BackEndRule.startHome();
		BackEndRule.await(() -> DynamicMenuFragmentTest.find(main.getWindow().getDecorView(), "Media store") != null);
		Intent opened = DynamicMenuFragmentTest.tap(main, "Media store");
		assertEquals(ResourceStoreActivity.class.getName(), opened.getComponent().getClassName());
		ResourceStoreActivity store = Robolectric.buildActivity(ResourceStoreActivity.class, opened).setup().get();
		// The search action in the store's menu starts the search screen, which is built from that
		// intent.
		shadowOf(store).clickMenuItem(R.id.action_search);
		ResourceStoreSearchActivity search = Robolectric.buildActivity(ResourceStoreSearchActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
		// The wait sits after the search screen is built, because the query only finds items once
		// the catalogue has loaded.
		BackEndRule.await(() -> ResourceManager.getInstance().getResources().length == 3);
		search.binding.searchInput.setText("gospel");
		// The main looper is idled so the result row is laid out before getChildAt(0) reads it.
		shadowOf(Looper.getMainLooper()).idle();
		search.binding.recyclerView.getChildAt(0).performClick();
		ResourceStoreItemDetailsActivity details = Robolectric.buildActivity(ResourceStoreItemDetailsActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
		FragmentResourceStoreItemDetailsBinding shown = ((ResourceStoreItemDetailsFragment) details.getSupportFragmentManager().getFragments().get(0)).binding;
		assertEquals("A short film on the Gospel of John.", shown.resourceDetailsDescriptionTextView.getText().toString());
		assertEquals("Sample Cast", shown.resourceDetailsAuthorTextView.getText().toString());
		assertLoads("gospel_cover.png", shown.resourceDetailsImageView); // the catalogue's large cover art
	}

	@Test
	@Config(qualifiers = "w360dp-h1600dp")
	public void anItemAlsoNamedInACategoryTheCatalogueLacksIsStillFoundInTheStore() throws Exception
	{
		// The server's catalogue puts the Genesis reading in "Audio" and in "Podcasts", which its category list does not have.
		Path items = backEnd.dataDir.resolve("resources/catalog/sample/catalogitems.json");
		String catalogue = Files.readString(items);
		Files.writeString(items, catalogue.replaceFirst(Pattern.quote("\"Categories\": [\"Audio\"]"), "\"Categories\": [\"Audio\", \"Podcasts\"]"));
		// This fails if the text to replace was not found, rather than letting the rest of the
		// test pass against an unchanged catalogue.
		assertTrue(Files.readString(items).contains("\"Podcasts\""));

		// Home menu row → Media store → search: the catalogue still loads, and the item is found under its title.
		MainActivity main = BackEndRule.startHome();
		BackEndRule.await(() -> DynamicMenuFragmentTest.find(main.getWindow().getDecorView(), "Media store") != null);
		ResourceStoreActivity store = Robolectric.buildActivity(ResourceStoreActivity.class, DynamicMenuFragmentTest.tap(main, "Media store")).setup().get();
		shadowOf(store).clickMenuItem(R.id.action_search);
		ResourceStoreSearchActivity search = Robolectric.buildActivity(ResourceStoreSearchActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
		BackEndRule.await(() -> ResourceManager.getInstance().getResources().length == 3);
		search.binding.searchInput.setText("genesis");
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one result row must show, so the extra category does not duplicate the item in
		// the search results.
		assertEquals(1, search.binding.recyclerView.getChildCount());
		assertNotNull(DynamicMenuFragmentTest.find(search.binding.recyclerView, "Genesis Read Aloud"));
	}

	/** Glide was asked to load the stand-in's picture of that name into the image view. */
	public static void assertLoads(String image, ImageView view)
	{
		// Glide stores its request in this tag. String.valueOf turns a null tag into "null", which
		// fails the match and is shown as the failure message.
		Object load = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
		assertTrue(String.valueOf(load), String.valueOf(load).matches(".*\\[model=http://\\S*/resources/images/" + Pattern.quote(image) + ",.*"));
	}

	/** Opens the details screen and taps Download; returns once the file is on the device. */
	static ResourceStoreItemDetailsFragment download(Intent details)
	{
		ResourceStoreItemDetailsActivity activity = Robolectric.buildActivity(ResourceStoreItemDetailsActivity.class, details).setup().get();
		ResourceStoreItemDetailsFragment fragment = (ResourceStoreItemDetailsFragment) activity.getSupportFragmentManager().getFragments().get(0);
		// The Download button must be visible first; for a locked item it is GONE and this fails.
		assertEquals(View.VISIBLE, fragment.binding.resourceDetailsDownloadButton.getVisibility());
		fragment.binding.resourceDetailsDownloadButton.performClick();
		// The download runs asynchronously, so the method returns only once the resource's
		// download link reports the file as downloaded.
		BackEndRule.await(() -> fragment.resource.downloadLink.isDownloaded());
		return fragment;
	}
}
