package com.jalrafen.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.core.os.BundleCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base activity for a purchase request.
 */
public class BaseBuyActivity extends Activity {

    private static final Logger _logger = LoggerFactory.getLogger("Buy Activity");
    private String key;
    private Product product;
    private String sku;
    private ProgressDialog waitingDialog;

    /**
     * Reads the requested store key, product and SKU from the intent extras, or finishes when there are none.
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            key = bundle.getString("REQUESTED_STORE_KEY");
            // BundleCompat reads the typed parcelable the same way on old and new API levels.
            product = BundleCompat.getParcelable(bundle, "REQUESTED_PRODUCT", Product.class);
            sku = bundle.getString("REQUESTED_PRODUCT_SKU");
        } else {
            // Without extras there is no purchase to make, so the activity closes at once.
            this.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (waitingDialog != null) waitingDialog.dismiss();
    }

    public Logger getLogger() { return _logger; }

    public String getKey() { return key; }

    public Product getProduct() { return product; }

    public String getSku() { return sku; }

    /** Shows a progress message while the store works. */
    public void showWaiting(String message) {
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog(this);
            waitingDialog.setCancelable(false);
        }
        waitingDialog.setMessage(message);
        waitingDialog.show();
    }

    /** Shows a message; when finishOnClose is set, closing it closes the activity. */
    public void displayMessage(String title, String message, final boolean finishOnClose) {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> { if (finishOnClose) finish(); })
                .show();
    }
}
