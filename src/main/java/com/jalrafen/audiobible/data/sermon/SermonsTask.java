/*
 * Runs one job on the sermons manager, picked by mode, and reports through the manager's callback
 * helpers rather than calling the callback directly. Only mode 0 touches the manager's shared
 * refreshInProgress flag, and it clears it on both the success and the failure path.
 */
package com.jalrafen.audiobible.data.sermon;

import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Background work of the sermons screen: (byte) 0 checks whether the package has an update
 * (Boolean result) and ends the refresh, (byte) 1 fetches and stores the package
 * (SermonsPackageInfo result). Errors go to the callback with code 1001.
 */
public class SermonsTask implements Runnable
{
    public final SermonsManager manager;
    public final String packageId;
    public final ManagerHelper.CallbackWithResult callback;
    public final byte mode;

    public SermonsTask(SermonsManager manager, String packageId, ManagerHelper.CallbackWithResult callback, byte mode)
    {
        this.manager = manager;
        this.packageId = packageId;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void run()
    {
        // A mode other than 0 or 1 matches no case, so run returns without calling back at all.
        switch (mode)
        {
            case 0:
                try
                {
                    boolean update = manager.checkForUpdate(packageId);
                    // Cleared before the result is handed on; if handing it on throws, the catch
                    // clears it again and also posts error 1001.
                    manager.refreshInProgress = false;
                    manager.handleCallbackWithResult(callback, update);
                }
                catch (Exception e)
                {
                    manager.refreshInProgress = false;
                    manager.getLogger().error("Checking sermon package " + packageId + " failed", e);
                    manager.postError(callback, 1001, e.getLocalizedMessage());
                }
                break;
            // Mode 1 leaves refreshInProgress as it is.
            case 1:
                try
                {
                    manager.handleCallbackWithResult(callback, manager.updatePackage(packageId));
                }
                catch (Exception e)
                {
                    manager.getLogger().error("Fetching sermon package " + packageId + " failed", e);
                    manager.postError(callback, 1001, e.getLocalizedMessage());
                }
                break;
        }
    }
}
