package com.jalrafen.audiobible.data.bibleextensions;

import com.jalrafen.audiobible.data.bible.Library;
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
        // Extension links are saved against the current Bible's books, so with none current yet the
        // check waits for the first Bible to be selected.
        final Library library = Library.getInstance();
        if (library != null && library.currentBible == null)
        {
            library.addSync(new Library.LibraryEventSync()
            {
                @Override
                public void onBibleSelected()
                {
                    library.removeSync(this);
                    manager.checkInProgress = false;
                    manager.checkForExtensions();
                }
            });
            return;
        }
        LoginManager.getInstance().getAppContentList(BibleExtensionAppContentItem.BIBLE_EXTENSION_CONTENT_TYPE, null,
                new BibleExtensionManager.ExtensionListCallback(manager));
    }
}
