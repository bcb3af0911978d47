/*
 * Delivers value to a ManagerHelper callback when run. The selector picks which callback type the
 * stored callback is cast to and which method gets the value. Any exception from the cast or the
 * callback is logged through the manager's logger instead of escaping run on the posting handler's
 * thread.
 */
package unnamed;

import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Posted on a manager's main-thread handler: delivers a value to a UI callback. Selector 9 calls
 * onStart, selector 10 calls onSuccess.
 */
public final class ValuePoster implements Runnable
{
    public final ManagerHelper<?, ?> manager;
    public final ManagerHelper.BaseCallback callback;
    public final Object value;
    public final byte selector;

    public ValuePoster(ManagerHelper<?, ?> manager, ManagerHelper.BaseCallback callback, Object value, byte selector)
    {
        this.manager = manager;
        this.callback = callback;
        this.value = value;
        this.selector = selector;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run()
    {
        // Selectors other than 9 and 10 match no case, so run does nothing for them.
        switch (selector)
        {
            case 9:
                try
                {
                    ((ManagerHelper.CallbackWithProgressAndResult) callback).onStart(value);
                }
                catch (Exception e)
                {
                    manager.getLogger().error("handleCallbackProgressStart", e);
                }
                break;
            case 10:
                try
                {
                    ((ManagerHelper.CallbackWithResult) callback).onSuccess(value);
                }
                catch (Exception e)
                {
                    manager.getLogger().error("handleCallbackWithResult", e);
                }
                break;
        }
    }
}
