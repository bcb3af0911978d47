/*
 * Defers BaseStore.dispatchRestored to the main thread, using the message, data and done flag
 * captured when the restore was reported.
 */
package unnamed;

import com.jalrafen.billing.BaseStore;

/**
 * Posted on the main thread by BaseStore.notifyProductRestored: selector 0 dispatches the restored
 * product.
 */
public final class ProductRestoredRunnable implements Runnable
{
    public final byte selector;
    public final BaseStore store;
    public final String message;
    public final String data;
    public final boolean done;

    public ProductRestoredRunnable(byte selector, BaseStore store, String message, String data, boolean done)
    {
        this.selector = selector;
        this.store = store;
        this.message = message;
        this.data = data;
        this.done = done;
    }

    @Override
    public void run()
    {
        // Only selector 0 has a case; any other value makes run do nothing.
        switch (selector)
        {
            case 0:
                store.dispatchRestored(message, data, done);
                break;
        }
    }
}
