package unnamed;

import com.jalrafen.billing.BaseStore;

/**
 * Posted on the main thread by BaseStore.notifyProductRestoreStarted: selector 1 dispatches the
 * start of a restore.
 */
public final class RestoreStartedRunnable implements Runnable
{
    public final BaseStore store;
    public final boolean userAsked;
    public final byte selector;

    public RestoreStartedRunnable(BaseStore store, boolean userAsked, byte selector)
    {
        this.store = store;
        this.userAsked = userAsked;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 1:
                store.dispatchRestoreStarted(userAsked);
                break;
        }
    }
}
