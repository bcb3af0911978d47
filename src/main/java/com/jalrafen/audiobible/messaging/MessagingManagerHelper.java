/*
 * Base class for the messaging manager: it holds the shared "sns_settings" preferences and their
 * keys, the current topic list, and the throttled start of topic checks that run on worker
 * threads. The topicsUpdating flag is set here and cleared by TopicsCheckCallback when a check
 * ends.
 */
package com.jalrafen.audiobible.messaging;

import android.content.SharedPreferences;

import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.fscommon.AppContent.AppContentItem;

/***
 * base class holding the messaging preferences and topics of the messaging manager.
 */
public class MessagingManagerHelper extends ManagerHelper<MessagingManagerHelper.MessagingManagerEventSync, MessagingManagerNotifier> {

    public static final String SNS_ENDPOINT_ARN_KEY = "sns_endpoint_arn_key";
    public static final String SNS_DEVICE_TOKEN_KEY = "sns_device_token_key";
    public static final String SNS_APPLICATION_ARN_KEY = "sns_app_arn_key";

    /**
     * Static and assigned by the MessagingManager constructor; it is null until a manager has been
     * constructed.
     */
    public static SharedPreferences preferences = null;

    public MessageTopics topics;
    /**
     * True while a topic check is in progress; it blocks new checks until TopicsCheckCallback
     * clears it.
     */
    public boolean topicsUpdating;
    /**
     * Static, so the throttle is shared by every instance; 0 means no check has run yet.
     */
    public static long lastTopicCheckTime = 0L;

    static {
        // register the content item type.
        AppContentItem.AppContentFactory.register(MessagingTopicAppContentItem.class, MessagingTopicAppContentItem.MESSAGING_TOPICS_CONTENT_TYPE);
    }

    /**
     * check for new topics
     */
    public synchronized void checkForNewTopics(boolean force)
    {
        if (!topicsUpdating) {
            // only check for new topics every 2 minutes
            long now = System.currentTimeMillis();
            if (force || lastTopicCheckTime == 0L || (now - lastTopicCheckTime) >= 120000L) {
                topicsUpdating = true;

                // The time is recorded when the check starts, not when it finishes, so a failed
                // check still delays the next unforced one.
                lastTopicCheckTime = now;
                getLogger().info("checking for new messaging topics");
                // The cast requires this helper to actually be a MessagingManager.
                runWorker(new SyncTask((MessagingManager) this, force, (byte) 1), false);
            }
        }
    }

    @Override
    public MessagingManagerNotifier createNotifier() {
        return new MessagingManagerNotifier();
    }

    /***
     * base event sync
     */
    public abstract static class MessagingManagerEventSync extends EventSync {
        public void onTopicSubscribed(String topic) {}
        public void onTopicUnsubscribed(String topic) {}
        public void onTopicsUpdated()
        {
        }
        public void onTopicRemoved(String topic) {}
        public void onTopicsSynced() {}
        public void onMessagingReset() {}
        public void onNotificationsToggled(boolean enabled) {}
    }
}
