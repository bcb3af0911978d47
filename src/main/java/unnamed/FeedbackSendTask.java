package unnamed;

import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Background request run for several owners, each with its own constructor; the selector picks
 * the request. Runs as a Runnable (ManagerHelper.runInBackground) or a Worker (runWorker).
 */
public final class FeedbackSendTask implements Runnable, ManagerHelper.Worker
{
    public final byte selector;

    // ============================================================================================
    // SermonsManager (SermonsListFragment): selector 13 downloads a sermon and installs its
    // playlist; the callback gets the sermon, or error 1001.
    // ============================================================================================

    public SermonsManager sermonsManager;
    public SermonsManager.Sermon sermon;
    public ManagerHelper.CallbackWithResult<SermonsManager.Sermon> sermonCallback;

    public FeedbackSendTask(SermonsManager sermonsManager, SermonsManager.Sermon sermon,
                            ManagerHelper.CallbackWithResult<SermonsManager.Sermon> callback, byte selector)
    {
        this.sermonsManager = sermonsManager;
        this.sermon = sermon;
        this.sermonCallback = callback;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 13:
                try
                {
                    sermonsManager.handleCallbackWithResult(sermonCallback, sermonsManager.downloadSermon(sermon));
                }
                catch (Exception e)
                {
                    sermonsManager.getLogger().error("Downloading sermon " + sermon.uuid + " failed", e);
                    sermonsManager.postError(sermonCallback, 1001, e.getLocalizedMessage());
                }
                break;
        }
    }
}
