package unnamed;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.billing.Product;

/**
 * Saves a product on a background thread: selector 0 after LoginManager recorded a purchase time,
 * selector 1 after ResourceStoreItemDetailsFragment changed it.
 */
public final class ProductSaveTask implements Runnable
{
    public final Product product;
    public final byte selector;

    public ProductSaveTask(Product product, byte selector)
    {
        this.product = product;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 0:
            case 1:
                BillingManager.getInstance().saveProduct(product);
                break;

            default:
                break;
        }
    }
}
