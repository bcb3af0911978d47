/*
 * Defers a store's purchase, error or cancellation dispatch to the main thread. The product and
 * token are captured when the runnable is built and passed unchanged to the matching dispatch
 * method.
 */
package unnamed;

import com.jalrafen.billing.BaseStore;
import com.jalrafen.billing.Product;

/**
 * Posted on the main thread by BaseStore: selector 0 dispatches a purchase, 1 an error, 2 a
 * cancellation of the product.
 */
public final class ProductEventRunnable implements Runnable
{
    public final BaseStore store;
    public final Product product;
    /**
     * This is passed as the second argument to whichever dispatch method the selector picks.
     */
    public final String token;
    public final byte selector;

    public ProductEventRunnable(BaseStore store, Product product, String token, byte selector)
    {
        this.store = store;
        this.product = product;
        this.token = token;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        // A selector other than 0, 1 or 2 makes run do nothing.
        switch (selector)
        {
            case 0:
                store.dispatchPurchase(product, token);
                break;
            case 1:
                store.dispatchError(product, token);
                break;
            case 2:
                store.dispatchCanceled(product, token);
                break;
        }
    }
}
