/*
 * Carries one progress update for a manager's UI callback. The value and progress are fixed when
 * the runnable is built, so each update is posted as its own instance.
 */
package unnamed;

import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Posted on a manager's main-thread handler: delivers progress to a UI callback.
 */
public final class ProgressPoster implements Runnable
{
    public final ManagerHelper<?, ?> manager;
    public final ManagerHelper.CallbackWithProgressAndResult callback;
    public final Object value;
    public final float progress;

    public ProgressPoster(ManagerHelper<?, ?> manager, ManagerHelper.CallbackWithProgressAndResult callback, Object value, float progress)
    {
        this.manager = manager;
        this.callback = callback;
        this.value = value;
        this.progress = progress;
    }

    @Override
    public void run()
    {
        // An exception thrown by the callback is logged with the manager's logger instead of
        // propagating out of the handler's run.
        try
        {
            callback.onProgress(value, progress);
        }
        catch (Exception e)
        {
            manager.getLogger().error("handleCallbackWithProgress", e);
        }
    }
}
