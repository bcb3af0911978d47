package unnamed;

import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Background task. Selector 22 runs a ManagerHelper.Worker (ManagerHelper.runWorker).
 */
public final class AllExtensionsLoadTask implements Runnable
{
    public ManagerHelper.Worker worker;
    public final byte selector;

    public AllExtensionsLoadTask(ManagerHelper.Worker worker, byte selector)
    {
        this.worker = worker;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 22:
                worker.run();
                break;
        }
    }
}
