/*
 * Runs one deferred result on the main thread, chosen by selector. The first constructor targets a
 * ManagerHelper and leaves store null; the second targets a BaseStore and leaves manager null.
 * Each selector reads only the target its constructor set.
 */
package unnamed;

import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.billing.BaseStore;

import java.util.Map;

/**
 * Posted on the main thread. Selector 26 completes a UI callback (ManagerHelper.handleCallback).
 */
public final class ResultPoster implements Runnable
{
    public final ManagerHelper<?, ?> manager;
    public final Object value;
    public final byte selector;

    public ResultPoster(ManagerHelper<?, ?> manager, Object value, byte selector)
    {
        this.manager = manager;
        this.store = null;
        this.value = value;
        this.selector = selector;
    }

    // --- BaseStore (billing): selectors 5, 6 ---
    public final BaseStore store;

    public ResultPoster(BaseStore store, Object value, byte selector)
    {
        this.manager = null;
        this.store = store;
        this.value = value;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            // Needs the ManagerHelper constructor, with value a ManagerHelper.Callback; an
            // exception from onComplete is logged under "handleCallback" rather than escaping
            // run().
            case 26:
                try
                {
                    ((ManagerHelper.Callback) value).onComplete();
                }
                catch (Exception e)
                {
                    manager.getLogger().error("handleCallback", e);
                }
                break;
            // --- BaseStore (billing) ---
            case 5:
                store.dispatchStoreError((String) value);
                break;
            case 6:
                store.dispatchPrices((Map) value);
                break;
        }
    }
}
