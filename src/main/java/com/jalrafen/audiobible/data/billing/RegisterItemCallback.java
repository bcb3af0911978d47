/*
 * Handles the app server's reply after a product is registered with the user's account: each
 * returned item that matches a known product and has no purchase token takes the token, is saved
 * and, unless familyShared, passes its state to bundled products. A failure is logged against the
 * product the callback was created for.
 */
package com.jalrafen.audiobible.data.billing;

import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.billing.Product;

import java.util.List;

class RegisterItemCallback implements ManagerHelper.CallbackWithResult<List<RegisteredItem>> {
    /**
     * Used only in the error message; onSuccess works from the returned items instead.
     */
    public final Product product;
    public final BillingManager billingManager;

    public RegisterItemCallback(BillingManager billingManager, Product product) {
        this.product = product;
        this.billingManager = billingManager;
    }

    @Override
    public void onSuccess(List<RegisteredItem> registeredItems) {
        if (null != registeredItems) {
            for (RegisteredItem item : registeredItems) {
                String itemId = item.itemId;
                Product product = billingManager.getProduct(itemId);
                if (null != product) {
                    // Items that already carry a token are left alone, so repeated replies do not
                    // save or propagate again.
                    if (null == product.purchaseToken || product.purchaseToken.length() == 0) {
                        product.purchaseToken = item.itemName;
                        billingManager.saveProduct(product);
                        if (!product.familyShared) {
                            billingManager.propagateToBundled(product);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        billingManager.getLogger().warn("Error registering app item: " + product.description + " : " + errMsg);
    }
}
