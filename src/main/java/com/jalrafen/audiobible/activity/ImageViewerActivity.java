package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.fragment.ImageViewerFragment;

import org.dortefen.lcmbible.R;

/**
 * Shows one image file in an ImageViewerFragment. Takes the fragment's own extras: "imageFile"
 * (path) and "imageDescription" (also the title).
 */
public class ImageViewerActivity extends BaseFragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_fragment);
        setHomeUpEnabled(true);
        // After recreation the fragment manager restores the viewer.
        if (savedInstanceState == null) {
            String description = getIntent().getStringExtra(ImageViewerFragment.IMAGE_DESCRIPTION);
            ImageViewerFragment fragment = new ImageViewerFragment();
            Bundle args = new Bundle();
            args.putString(ImageViewerFragment.IMAGE_FILE, getIntent().getStringExtra(ImageViewerFragment.IMAGE_FILE));
            args.putString(ImageViewerFragment.IMAGE_DESCRIPTION, description);
            fragment.setArguments(args);
            showFragment(fragment, description, false);
        }
    }
}
