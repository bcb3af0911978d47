/*
 * Carries one billing outcome to each BillingManagerEventSync registered with the notifier. The
 * selector picks the callback, and every callback receives the same product and string.
 */
package unnamed;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.billing.Product;

/**
 * Product event of BillingManager: selector 0 reports onProductPurchased, 1 onProductRestored
 * (both with the purchase id), 2 onPurchaseCanceled and 3 onPurchaseError (both with the message).
 */
public final class ProductEvent implements EventNotifier.EventRunner<BillingManager.BillingManagerEventSync>
{
    public final Product product;
    /**
     * What this string holds depends on the selector: a purchase id for 0 and 1, a message for 2
     * and 3.
     */
    public final String value;
    public final byte selector;

    public ProductEvent(Product product, String value, byte selector)
    {
        this.product = product;
        this.value = value;
        this.selector = selector;
    }

    @Override
    public void run(BillingManager.BillingManagerEventSync sync)
    {
        // A selector outside 0 to 3 matches no case, so listeners get no call.
        switch (selector)
        {
            case 0:
                sync.onProductPurchased(product, value);
                break;
            case 1:
                sync.onProductRestored(product, value);
                break;
            case 2:
                sync.onPurchaseCanceled(product, value);
                break;
            case 3:
                sync.onPurchaseError(product, value);
                break;
        }
    }
}
