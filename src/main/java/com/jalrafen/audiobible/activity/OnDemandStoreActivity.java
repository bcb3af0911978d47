package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.fragment.OnDemandStoreFragment;

import org.dortefen.lcmbible.R;

/**
 * Phone host of the on-demand catalogue store (OnDemandStoreFragment), opened by the home menu's
 * store actions when the on-demand catalogue is in use.
 */
public class OnDemandStoreActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = "On Demand Store";
        setContentView(R.layout.activity_generic_fragment);
        setHomeUpEnabled(true);

        if (!isFinishing() && savedInstanceState == null) {
            String title = getIntent().getStringExtra("title");
            showFragment(new OnDemandStoreFragment(), title != null ? title : getString(R.string.store_title), false);
        }
    }
}
