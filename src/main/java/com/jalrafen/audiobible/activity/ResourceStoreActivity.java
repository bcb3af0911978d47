/*
 * Builds a two-tab store screen. onCreate inflates the layout, binds the tab strip, pager and
 * toolbar, then fills a TabFragmentAdapter with a purchases list fragment and a now-playing
 * details fragment and links the adapter to the tabs. The activity is also its own MenuProvider:
 * the search action it inflates is shown only while the pager is on the first tab, and choosing it
 * opens ResourceStoreSearchActivity. The binding field is set during onCreate and read later by
 * onPrepareMenu, so the menu code relies on onCreate having finished.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.IntentCompat;
import androidx.core.view.MenuHostHelper;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.databinding.ActivityResourceStoreBinding;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoriesFragment;
import com.jalrafen.audiobible.fragment.ResourceStoreItemDetailsFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public class ResourceStoreActivity
		extends BaseActivity
		implements MenuProvider, TabLayout.OnTabSelectedListener {

	public static final int DEFAULT_POSITION = 0;
	public ActivityResourceStoreBinding binding;

	@Override
	public final void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		final Intent intent = getIntent();
		// The same extra picks the screen title here and is passed on to the purchases tab below.
		// When the extra is absent it defaults to false and the store title is used.
		final boolean showRelatedContentOnly = intent.getBooleanExtra( "showRelatedContentOnly", false );
		final int titleResId = showRelatedContentOnly ? R.string.related_content_string : R.string.store_title;
		setTitle( titleResId );

		final View root = getLayoutInflater().inflate( R.layout.activity_resource_store, null, false );

		// bind the layout's views, stopping at the first required view that is missing
		final TabLayout tabLayout = ViewBindings.findChildViewById( root, R.id.episodes_tab_layout );
		// If any of the three required views is missing, ViewBindingErrors.fail is called and
		// onCreate returns early, leaving binding unassigned and no content view set.
		if ( tabLayout == null ) {
			ViewBindingErrors.fail( "Missing required view with ID: ".concat( root.getResources().getResourceName( R.id.episodes_tab_layout ) ) );
			return;
		}

		final ViewPager2 viewPager = ViewBindings.findChildViewById( root, R.id.resource_store_view_pager );
		if ( viewPager == null ) {
			ViewBindingErrors.fail( "Missing required view with ID: ".concat( root.getResources().getResourceName( R.id.resource_store_view_pager ) ) );
			return;
		}

		final Toolbar toolbar = ViewBindings.findChildViewById( root, R.id.toolbar );
		if ( toolbar == null ) {
			ViewBindingErrors.fail( "Missing required view with ID: ".concat( root.getResources().getResourceName( R.id.toolbar ) ) );
			return;
		}

		// The cast requires the layout's root element to be a LinearLayout; any other root type
		// throws ClassCastException here.
		final LinearLayout rootLayout = ( LinearLayout ) root;
		binding = new ActivityResourceStoreBinding( rootLayout, tabLayout, viewPager );
		setContentView( rootLayout );
		setHomeUpEnabled( true );

		// register this activity as a menu provider and refresh the menu
		addMenuProvider( this );

		final ViewPager2 pager = binding.resourceStoreViewPager;
		final FragmentManager fm = getSupportFragmentManager();
		final Lifecycle lc = getLifecycle();
		final TabFragmentAdapter adapter = new TabFragmentAdapter( fm, lc );

		// create 'My Purchases' tab
		final String purchasedTitle = getString( R.string.my_purchases_title );

		final Intent i = getIntent();
		final Bundle argsPurchases = new Bundle();
		argsPurchases.putBoolean( "showPurchasesOnly", true );
		// The position arrives under the intent key "biblePosition" but is stored under "position"
		// in the fragment arguments. When the extra is missing, the argument is null.
		argsPurchases.putParcelable( "position", IntentCompat.getParcelableExtra( i, "biblePosition", BiblePosition.class ) );
		argsPurchases.putBoolean( "showRelatedContentOnly", i.getBooleanExtra( "showRelatedContentOnly", false ) );

		final Fragment frgPurchases = new ResourceStoreCategoriesFragment();
		frgPurchases.setArguments( argsPurchases );

		// Both lists must grow together: index 0 of fragments pairs with index 0 of titles. So the
		// purchases fragment is tab 0 and the now-playing fragment is tab 1.
		adapter.fragments.add( frgPurchases );
		adapter.titles.add( purchasedTitle );

		// create 'Now Playing' tab
		final Bundle argsNowPlaying = new Bundle();
		argsNowPlaying.putBoolean( "showNowPlaying", true );

		final Fragment frgNowPlaying = new ResourceStoreItemDetailsFragment();
		frgNowPlaying.setArguments( argsNowPlaying );

		final String nowPlaying = getString( R.string.resource_store_now_playing );

		adapter.fragments.add( frgNowPlaying );
		adapter.titles.add( nowPlaying );

		// connect the ViewPager and Adapter to the TabLayout
		pager.setAdapter( adapter );
		binding.episodesTabLayout.addOnTabSelectedListener( this );
		new TabLayoutMediator( binding.episodesTabLayout, binding.resourceStoreViewPager, new TabConfigurationListener( adapter ) ).attach();
	}

	@Override
	public final void onCreateMenu( Menu menu, MenuInflater menuInflater ) {

		final int menuResId = R.menu.resource_store_actions;
		menuInflater.inflate( menuResId, menu );
	}

	@Override
	public final void onPrepareMenu( Menu menu ) {

		final ViewPager2 pager = binding.resourceStoreViewPager;
		final int current = pager.getCurrentItem();
		// Search is visible only on tab 0 (purchases). For example, with the pager on the
		// now-playing tab, getCurrentItem returns 1 and the item is hidden.
		final boolean showSearch = current == 0;

		// Assumes the search action is the first item inflated from resource_store_actions.
		menu.getItem( 0 ).setVisible( showSearch );
	}

	@Override
	public final boolean onMenuItemSelected( @NonNull MenuItem menuItem ) {

		// Only the search action is handled here; returning false for any other id leaves that
		// item unconsumed.
		if ( menuItem.getItemId() == R.id.action_search ) {

			final Intent i = new Intent( this, ResourceStoreSearchActivity.class );
			startActivity( i );

			return true;
		}
		else {

			return false;
		}
	}

	@Override
	public final void onTabSelected( TabLayout.Tab tab ) {}

	@Override
	public final void onTabUnselected( TabLayout.Tab tab ) {}

	@Override
	public final void onTabReselected( TabLayout.Tab tab ) {}

	/**
	 * Serves fragments that were built up front. createFragment returns the instance stored at
	 * that position rather than creating a new one, and getItemCount is the size of the fragments
	 * list. titles is kept in the same order as fragments by the code in onCreate that fills both.
	 */
	public static class TabFragmentAdapter extends FragmentStateAdapter {

		public final ArrayList<String> titles = new ArrayList<>();
		public final ArrayList<Fragment> fragments = new ArrayList<>();

		public TabFragmentAdapter( @NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle ) {

			super( fragmentManager, lifecycle );
		}

		@NonNull
		@Override
		public final Fragment createFragment( int position ) {

			return fragments.get( position );
		}

		@Override
		public final int getItemCount() {

			return fragments.size();
		}
	}
}
