package unnamed;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.billing.Product;

/**
 * Saves a product's purchase state off the main thread: selector 0 (LoginManager, after recording
 * a purchase time) and 1 (ResourceStoreItemDetailsFragment, after a registered item changed it).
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
        }
    }
}
