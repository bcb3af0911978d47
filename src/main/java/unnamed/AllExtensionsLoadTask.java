/*
 * Runs one of four background jobs, chosen by the selector byte each constructor stores: a
 * ManagerHelper worker (22), a MediaResourceProvider catalog load (25), registering a
 * DownloadService network callback (17), or loading every extension's categories (7). Each
 * constructor fills only the field its own case reads and leaves the others null. A task must
 * therefore be run with the selector that matches how it was built.
 */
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

    /**
     * Used with selector 25, and leaves worker, downloadService and categoriesActivity null.
     */
    public AllExtensionsLoadTask(MediaResourceProvider provider, byte selector)
    {
        this.provider = provider;
        this.selector = selector;
    }

    // --- DownloadService (developer "bibleui"): selector 17 registers the network callback ---
    public com.jalrafen.audiobible.app.DownloadService downloadService;

    public AllExtensionsLoadTask(com.jalrafen.audiobible.app.DownloadService downloadService, byte selector)
    {
        this.downloadService = downloadService;
        this.selector = selector;
    }

    // region rest: BibleExtensionCategoriesActivity, selector 7 lists the categories of every extension
    public com.jalrafen.audiobible.activity.BibleExtensionCategoriesActivity categoriesActivity;

    public AllExtensionsLoadTask(com.jalrafen.audiobible.activity.BibleExtensionCategoriesActivity categoriesActivity, byte selector)
    {
        this.categoriesActivity = categoriesActivity;
        this.selector = selector;
    }
    // endregion

    @Override
    public void run()
    {
        // A selector with no case leaves run without doing anything.
        switch (selector)
        {
            case 22:
                worker.run();
                break;
            // --- MediaResourceProvider ---
            case 25:
                MediaResourceProvider.runLoadTask(provider);
                break;
            // --- DownloadService ---
            case 17:
                // The flags are read, and networkCallbackRegistered is set, while destroyLock is
                // held. A second run of selector 17 then finds the flag true and registers no
                // second callback.
                synchronized (downloadService.destroyLock)
                {
                    // A service destroyed meanwhile registers nothing, so nothing is left to unregister.
                    if (!downloadService.destroyed && !downloadService.networkCallbackRegistered)
                    {
                        ((android.net.ConnectivityManager) downloadService.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                                .registerNetworkCallback(downloadService.networkRequest, downloadService.networkCallback);
                        downloadService.networkCallbackRegistered = true;
                    }
                }
                break;
            // region rest: BibleExtensionCategoriesActivity
            case 7:
                // The load runs on this task's thread, and its full result goes straight to
                // showCategories.
                ExtensionsLoadTask.showCategories(categoriesActivity, ExtensionsLoadTask.loadAllExtensions(), true);
                break;
            // endregion
        }
    }
}
