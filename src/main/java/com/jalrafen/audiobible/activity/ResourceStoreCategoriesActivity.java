/*
 * Shows the purchased-items list on its own screen by placing a ResourceStoreCategoriesFragment,
 * with showPurchasesOnly set, into the container of the shared item-details layout.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalrafen.audiobible.fragment.ResourceStoreCategoriesFragment;

import org.dortefen.lcmbible.R;

public class ResourceStoreCategoriesActivity
		extends BaseActivity {

	@Override
	public final void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		// Stops setup when the base onCreate has already begun finishing the activity, so no
		// layout, title or fragment is added.
		if ( isFinishing() ) return;

		setContentView( R.layout.activity_resource_store_item_details );
		setHomeUpEnabled( true );
		setTitle( R.string.my_purchases_title );

		final Bundle args = new Bundle();
		args.putBoolean( "showPurchasesOnly", true );

		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		final Fragment f = new ResourceStoreCategoriesFragment();
		f.setArguments( args );
		// add the fragment to the container
		ft.add( R.id.resource_store_item_details_fragment_container, f, null );
		ft.commit();
	}
}
