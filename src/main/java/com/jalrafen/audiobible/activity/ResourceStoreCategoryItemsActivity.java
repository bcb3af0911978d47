/*
 * Hosts a ResourceStoreCategoryItemsFragment. Each of the launching intent's extras is copied into
 * the fragment's arguments under the same key, and the fragment is placed in the shared
 * item-details container.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.IntentCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoryItemsFragment;

import org.dortefen.lcmbible.R;

public class ResourceStoreCategoryItemsActivity
		extends BaseActivity {

	@Override
	public final void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		if ( isFinishing() ) return;

		setContentView( R.layout.activity_resource_store_item_details );
		setHomeUpEnabled( true );

		// Missing extras arrive as null for the three strings and the position, and as false for
		// the three flags. They are passed on unchanged.
		final Intent i = getIntent();
		final String category = i.getStringExtra( "resourceCategory" );
		final BiblePosition position = IntentCompat.getParcelableExtra( i, "relatedPosition", BiblePosition.class );
		final boolean showOwnedContentOnly = i.getBooleanExtra( "showOwnedContentOnly", false );
		final boolean showRelatedContentOnly = i.getBooleanExtra( "showRelatedContentOnly", false );
		final String title =i.getStringExtra( "title" );
		final String message =i.getStringExtra( "message" );
		// The local name is shortened, but the key read here and the key written below are both
		// "hidePricesAndRegisterSelection". The fragment therefore sees the same key the caller
		// set.
		final boolean hidePricesAndRegisterSelect =  i.getBooleanExtra( "hidePricesAndRegisterSelection", false );

		final Bundle args = new Bundle();
		args.putString( "resourceCategory", category );
		args.putParcelable( "relatedPosition", position );
		args.putBoolean( "showOwnedContentOnly", showOwnedContentOnly );
		args.putBoolean( "showRelatedContentOnly", showRelatedContentOnly );
		args.putString( "title", title );
		args.putString( "message", message );
		args.putBoolean( "hidePricesAndRegisterSelection", hidePricesAndRegisterSelect );

		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		final Fragment f = new ResourceStoreCategoryItemsFragment();
		f.setArguments( args );
		// add the fragment to the container
		ft.add( R.id.resource_store_item_details_fragment_container, f, null );
		ft.commit();
	}
}
