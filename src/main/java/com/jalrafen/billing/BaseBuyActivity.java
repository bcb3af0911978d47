package com.jalrafen.billing;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.os.BundleCompat;

/**
 * Base activity for a purchase request.
 */
public class BaseBuyActivity extends Activity {

    /**
     * Reads the requested store key, product and SKU from the intent extras, or finishes when there are none.
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            bundle.getString("REQUESTED_STORE_KEY");
            // BundleCompat reads the typed parcelable the same way on old and new API levels.
            Product product = BundleCompat.getParcelable(bundle, "REQUESTED_PRODUCT", Product.class);
            String sku = bundle.getString("REQUESTED_PRODUCT_SKU");
        } else {
            // Without extras there is no purchase to make, so the activity closes at once.
            this.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
