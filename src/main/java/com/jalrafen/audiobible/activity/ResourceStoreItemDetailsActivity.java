/*
 * Shows one resource's details by placing a ResourceStoreItemDetailsFragment in the shared
 * container. The fragment is set up from the intent's resourceID, hideBuy and showNowPlaying
 * extras, and the screen is then named after that resource.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.fragment.ResourceStoreItemDetailsFragment;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.resourcelib.ExternalResource;

import org.dortefen.lcmbible.R;

import unnamed.ComposeScopes;

public class ResourceStoreItemDetailsActivity
		extends BaseActivity {

	@Override
	public final void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		if ( isFinishing() ) return;

		setContentView( R.layout.activity_resource_store_item_details );
		setHomeUpEnabled( true );
		setTitle( getString( R.string.details_title ) );

		final Intent i = getIntent();
		final String resourceID = i.getStringExtra( "resourceID" );
		// Both flags default to false when the caller does not set them.
		final boolean hideBuy = i.getBooleanExtra( "hideBuy", false );
		final boolean showNowPlaying = i.getBooleanExtra( "showNowPlaying", false );

		final Bundle args = new Bundle();
		args.putString( "resourceID", resourceID );
		args.putBoolean( "hideBuy", hideBuy );
		args.putBoolean( "showNowPlaying", showNowPlaying );

		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		final Fragment f = new ResourceStoreItemDetailsFragment();
		f.setArguments( args );
		// add the fragment to the container
		ft.add( R.id.resource_store_item_details_fragment_container, f, null );
		ft.commit();

		// The resource is looked up through ResourceManager only to build screenName. When no
		// resource matches the id, the fixed "Media Details" label is used; otherwise the prefix
		// is combined with the resource's name through ComposeScopes.concat.
		final ResourceManager rm = Managers.get( ResourceManager.class );
		final ExternalResource resource = rm.getResourceById( resourceID );
		screenName = resource != null ? ComposeScopes.concat( "Media Details: ", resource.name ) : "Media Details";
	}
}
