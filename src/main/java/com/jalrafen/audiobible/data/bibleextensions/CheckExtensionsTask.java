package com.jalrafen.audiobible.data.bibleextensions;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Asks the server for the list of Bible extension packages. The answer goes to
 * BibleExtensionManager.ExtensionListCallback, which downloads new packages and clears
 * checkInProgress whether the request succeeds or fails.
 */
public class CheckExtensionsTask implements ManagerHelper.Worker
{
    public final BibleExtensionManager manager;

    public CheckExtensionsTask(BibleExtensionManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        LoginManager.getInstance().getAppContentList(BibleExtensionAppContentItem.BIBLE_EXTENSION_CONTENT_TYPE, null,
                new BibleExtensionManager.ExtensionListCallback(manager));
    }
}
