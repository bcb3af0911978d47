package unnamed;

import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.resourcelib.MediaResourceProvider;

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

    // --- MediaResourceProvider.load (billing/resources): selector 25 loads the catalog ---
    public MediaResourceProvider provider;

    public AllExtensionsLoadTask(MediaResourceProvider provider, byte selector)
    {
        this.provider = provider;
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
            // --- MediaResourceProvider ---
            case 25:
                MediaResourceProvider.runLoadTask(provider);
                break;
        }
    }
}
