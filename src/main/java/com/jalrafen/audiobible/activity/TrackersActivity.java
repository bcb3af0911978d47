package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.fragment.TrackersFragment;

import org.dortefen.lcmbible.R;

/**
 * Shows TrackersFragment on its own screen, as PlaylistsActivity shows the playlists.
 */
public class TrackersActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = "Trackers";
        setContentView(R.layout.activity_generic_fragment);
        setHomeUpEnabled(true);
        setTitle(R.string.trackers_list_title);

        // After recreation the fragment is restored from savedInstanceState.
        if (!isFinishing() && savedInstanceState == null) {
            showFragment(new TrackersFragment(), "", false);
        }
    }
}
