package unnamed;

import com.jalrafen.billing.BaseStore;

/**
 * Posted on the main thread by BaseStore: selector 0 dispatches the end of a restore, 1 the end of
 * the store's initialization.
 */
public final class StoreStatusRunnable implements Runnable
{
    public final BaseStore store;
    public final byte selector;

    public StoreStatusRunnable(BaseStore store, byte selector)
    {
        this.store = store;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 0:
                store.dispatchRestoreFinished();
                break;
            case 1:
                store.dispatchStoreInitialized();
                break;
        }
    }
}
