package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.fragment.TagsFragment;

import org.dortefen.lcmbible.R;

/**
 * Shows TagsFragment on its own screen, as PlaylistsActivity shows the playlists.
 */
public class TagsActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = "Tags";
        setContentView(R.layout.activity_generic_fragment);
        setHomeUpEnabled(true);
        setTitle(R.string.tags_title);

        // After recreation the fragment is restored from savedInstanceState.
        if (!isFinishing() && savedInstanceState == null) {
            showFragment(new TagsFragment(), "", false);
        }
    }
}
