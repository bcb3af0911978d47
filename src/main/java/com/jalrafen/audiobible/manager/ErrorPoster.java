/*
 * Carries one error code and description to a callback's onError when run. Any exception the
 * callback throws is logged through the manager's logger instead of escaping the runnable, so a
 * failing callback cannot break the handler that runs it.
 */
package com.jalrafen.audiobible.manager;

/**
 * Posted on a manager's main-thread handler: delivers an error to a UI callback.
 */
public final class ErrorPoster implements Runnable
{
    public final ManagerHelper<?, ?> manager;
    public final ManagerHelper.BaseCallback callback;
    public final int error;
    public final String description;

    public ErrorPoster(ManagerHelper<?, ?> manager, ManagerHelper.BaseCallback callback, int error, String description)
    {
        this.manager = manager;
        this.callback = callback;
        this.error = error;
        this.description = description;
    }

    @Override
    public void run()
    {
        // Catching here keeps a faulty onError from propagating out of run().
        try
        {
            callback.onError(error, description);
        }
        catch (Exception e)
        {
            manager.getLogger().error("handleCallbackError", e);
        }
    }
}
