package com.jalrafen.audiobible.messaging;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Background work of the messaging manager. Selector 0 (ProviderEvents, a device token refresh):
 * registers the SNS endpoint again, forced when the token is new. Selector 1 (checkForNewTopics):
 * asks the server for the messaging topic lists; TopicsCheckCallback downloads changed ones.
 */
public class SyncTask implements ManagerHelper.Worker
{
    public final MessagingManager manager;
    public final boolean flag;
    public final byte selector;

    public SyncTask(MessagingManager manager, boolean force, byte selector)
    {
        this.manager = manager;
        this.flag = force;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 0:
                manager.createSnsEndpoint(flag);
                break;
            case 1:
                LoginManager.getInstance().getAppContentList(MessagingTopicAppContentItem.MESSAGING_TOPICS_CONTENT_TYPE, null, new TopicsCheckCallback(manager, flag));
                break;
            default:
                break;
        }
    }
}
