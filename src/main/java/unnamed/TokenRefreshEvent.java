package unnamed;

import com.jalrafen.audiobible.data.usercontent.UserContentHelper;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Event runner carrying one flag. UserContentManager's selectors (2 bookmarks updated, 3
 * highlights updated, 4 user notes updated) pass its skipSyncBack flag to the listener;
 * MessagingManager.ProviderEvents' selector 1 passes whether the device token is new.
 */
public final class TokenRefreshEvent<T> implements EventNotifier.EventRunner<T>
{
    public final boolean flag;
    public final byte selector;

    public TokenRefreshEvent(boolean flag, byte selector)
    {
        this.flag = flag;
        this.selector = selector;
    }

    @Override
    public void run(T sync)
    {
        switch (selector)
        {
            // region UserContentManager
            case 2:
                ((UserContentHelper.UserContentEventSync) sync).onSyncStarted(flag);
                break;
            case 3:
                ((UserContentHelper.UserContentEventSync) sync).onSyncResult(flag);
                break;
            case 4:
                ((UserContentHelper.UserContentEventSync) sync).onBusyChanged(flag);
                ((UserContentHelper.UserContentEventSync) sync).onContentSynced(flag);
                break;
            // endregion UserContentManager

            // region MessagingManager.ProviderEvents (developer "loginui")
            case 1:
                // The provider's device token was refreshed (flag: the token is new).
                ((com.jalrafen.audiobible.messaging.MessagingManagerHelper.MessagingManagerEventSync) sync).onNotificationsToggled(flag);
                break;
            // endregion MessagingManager.ProviderEvents
        }
    }
}
