package unnamed;

import com.jalrafen.audiobible.manager.ManagerHelper;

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
        this.value = value;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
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
        }
    }
}
