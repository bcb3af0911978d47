package unnamed;

import com.jalrafen.audiobible.login.identity.EulaInfo;
import com.jalrafen.audiobible.messaging.MessagingManagerHelper;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Event runner of its owner, chosen by selector. MessagingManager.ProviderEvents' selectors: 20 the
 * messaging provider was initialized, 21 a push message was received; TopicsCheckCallback's
 * selector 22: a new topic list replaced the current one.
 */
public final class EulaResultCallback<T> implements EventNotifier.EventRunner<T>, androidx.activity.result.ActivityResultCallback<T>
{
    public final byte selector;

    public EulaResultCallback(byte selector)
    {
        this.selector = selector;
    }

    // region MainActivity (developer "home2"): EULA screen result; EulaActivityResultContract has stored it, and it is pushed to the server
    public EulaResultCallback()
    {
        this.selector = -1;
    }

    @Override
    public void onActivityResult(T result)
    {
        EulaInfo.Companion.pushEulaResponseToServer(pushed -> kotlin.Unit.INSTANCE);
    }
    // endregion

    @Override
    public void run(T sync)
    {
        switch (selector)
        {
            // region MessagingManager.ProviderEvents, TopicsCheckCallback (developer "loginui")
            case 20:
                ((MessagingManagerHelper.MessagingManagerEventSync) sync).onTopicsSynced();
                break;
            case 21:
                ((MessagingManagerHelper.MessagingManagerEventSync) sync).onMessagingReset();
                break;
            case 22:
                ((MessagingManagerHelper.MessagingManagerEventSync) sync).onTopicsUpdated();
                break;
            // endregion MessagingManager.ProviderEvents, TopicsCheckCallback
        }
    }
}
