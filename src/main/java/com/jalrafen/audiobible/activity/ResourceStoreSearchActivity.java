/*
 * Lets the user search the resource catalogue by name. Each edit of the search field runs
 * afterTextChanged, which filters ResourceManager's resources and installs a new
 * SearchResultsAdapter on the grid. The adapter binds each match's title, type, preview image and
 * a price taken from BillingManager's product. Every row gets a click listener when its view
 * holder is created. The scope tab strip from the search layout is hidden.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.databinding.ActivitySearchBinding;
import com.jalrafen.audiobible.databinding.ResourceItemLargeLayoutBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

public class ResourceStoreSearchActivity
		extends BaseActivity
		implements TextWatcher {

	public static final int DEFAULT_POSITION = 0;
	public ActivitySearchBinding binding;

	@Override
	public final void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		binding = ActivitySearchBinding.inflate( getLayoutInflater() );
		setContentView( binding.getRoot() );
		setHomeUpEnabled( true );

		binding.scopeTabStrip.setVisibility( View.GONE );
		binding.searchInput.addTextChangedListener( this );

		final RecyclerView list = binding.recyclerView;
		final int columnCount = getResources().getInteger( R.integer.card_column_count );
		// The grid's column count comes from the card_column_count integer resource, so it can
		// vary with the device configuration.
		list.setLayoutManager( new GridLayoutManager( this, columnCount ) );
	}

	@Override
	public final void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

	@Override
	public final void onTextChanged( CharSequence s, int start, int before, int count ) {}

	@Override
	public final void afterTextChanged( Editable s ) {

		final String keyword = s.toString();
		final ArrayList<ExternalResource> results = new ArrayList<>();
		final ResourceManager resourceManager = Managers.get( ResourceManager.class );

		// A keyword of zero or one character yields an empty list, so the adapter set below clears
		// any earlier results.
		if ( keyword.length() > 1 ) {

			for ( ExternalResource currentMedia : resourceManager.getResources() ) {

				// Matching is a case-insensitive substring test on the name, using the default
				// locale. For example, "jo" matches a resource named "John".
				if ( currentMedia.name.toLowerCase().contains( keyword.toLowerCase() ) ) {

					results.add( currentMedia );
				}
			}
		}

		// A new adapter replaces the previous one on every text change; the old list is not
		// updated in place.
		final SearchResultsAdapter adapter = new SearchResultsAdapter( this, results );
		adapter.itemClickListener = new TabConfigurationListener( this );

		binding.recyclerView.setAdapter( adapter );
	}

	public static class SearchResultsAdapter
			extends RecyclerView.Adapter<ResourceStoreSearchActivity.SearchResultViewHolder> {

		public final LayoutInflater inflater;
		public final ArrayList<ExternalResource> results;
		public TabConfigurationListener itemClickListener;

		public SearchResultsAdapter( ResourceStoreSearchActivity searchResultsActivity, ArrayList<ExternalResource> results ) {

			inflater = LayoutInflater.from( searchResultsActivity );
			this.results = results;
		}

		@Override
		public final int getItemCount() {

			return results.size();
		}

		@Override
		public final void onBindViewHolder( @NonNull SearchResultViewHolder viewHolder, int position ) {

			final BillingManager billingManager = Managers.get( BillingManager.class );

			final ExternalResource resource = results.get( position );
			// The product may be null when billing has no entry for the resource; the price
			// branches below handle that case.
			final Product product = billingManager.findProductForResource( resource );
			final ResourceItemLargeLayoutBinding binding = viewHolder.binding;

			binding.titleTextView.setText( resource.name );

			TextView typeText = binding.typeTextView;
			TextView priceText = binding.priceTextView;

			typeText.setText( resource.type );

			// The image is set only when a preview link exists, and its path is trimmed of
			// surrounding whitespace first.
			if ( resource.previewLink != null )
				binding.imageView.setImageURL( resource.previewLink.path.trim() );

			// The row view's tag holds the resource now bound to it, so the view and its item stay
			// linked across rebinds.
			viewHolder.itemView.setTag( resource );

			// Unpublished resources show the "free" string whatever the product is. Otherwise, a
			// missing or refundable product clears the price text.
			if ( resource.unpublished ) {
				String cost =  inflater.getContext().getString( R.string.free );
				priceText.setText( cost );
			}
			else if ( product == null || product.refundable ) {
				priceText.setText( null );
			}
			else {
				final String price = product.price != null && !product.price.isEmpty() ? product.price : "";
				final String currency = product.priceCurrency != null && !product.priceCurrency.isEmpty() ? product.priceCurrency : "";
				// Joins whichever parts are non-empty with a slash. Price "4.99" and currency
				// "USD" give "4.99/USD"; a currency alone gives "USD"; when both are empty, the
				// text is cleared.
				final String cost = price.isEmpty()
						? currency
						: currency.isEmpty()
								? price
								: price + "/" + currency;
				if ( !cost.isEmpty() )
					priceText.setText( cost );
				else
					priceText.setText( null );
			}
		}

		@NonNull
		@Override
		public final SearchResultViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ) {

			final ResourceItemLargeLayoutBinding binding = ResourceItemLargeLayoutBinding.inflate( inflater, parent );
			final SearchResultViewHolder viewHolder = new SearchResultViewHolder( binding );
			// The listener is built once per view holder, not per bind, so the same instance stays
			// with the row whatever resource it later shows.
			final PrivacyTermsClickListener listener = new PrivacyTermsClickListener( this, ( byte ) 2 );
			viewHolder.itemView.setOnClickListener( listener );

			return viewHolder;
		}
	}

	public static class SearchResultViewHolder
			extends RecyclerView.ViewHolder {

		public final ResourceItemLargeLayoutBinding binding;

		/**
		 * Keeps the inflated binding so that onBindViewHolder can reach the row's views directly.
		 */
		public SearchResultViewHolder( @NonNull ResourceItemLargeLayoutBinding binding ) {

			super( binding.getRoot() );
			this.binding = binding;

		}
	}

	public interface OnResourceClickListener {}
}
