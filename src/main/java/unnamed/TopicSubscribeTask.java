/*
 * Finds the MessagingManager topic whose arn matches, then, on a worker, either subscribes the
 * device's endpoint to it or removes its subscription through the SNS client. In both cases the
 * topic's subscriptionArn is persisted with MessageTopics.saveSubscriptionArn, and listeners are
 * told through the manager's notifier. A missing topic, SNS client or, for subscribing, endpoint
 * ends the run with a warning. SNS exceptions are logged and end the run.
 */
package unnamed;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.messaging.MessageTopics;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.messaging.MessagingManagerNotifier;

/**
 * Topic subscription of MessagingManager through SNS, on a worker thread. Selector 0 subscribes
 * this device's endpoint to the topic of arn; selector 1 (the notification options screen turning a
 * topic off) removes its subscription. The topic's subscription ARN is stored and listeners are
 * told.
 */
public final class TopicSubscribeTask implements ManagerHelper.Worker, Runnable
{
    public final MessagingManager manager;
    public final String arn;
    public final byte selector;

    public TopicSubscribeTask(MessagingManager manager, String arn, byte selector)
    {
        this.manager = manager;
        this.arn = arn;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        MessageTopics.Topic topic = null;
        // The loop does not stop at the first match, so when several topics share an arn, the last
        // one is used.
        for (MessageTopics.Topic t : manager.topics.topics)
        {
            if (t.arn != null && t.arn.equals(arn))
                topic = t;
        }
        AmazonSNSClient sns = manager.getSnsClient();
        // The endpoint is read before the checks, but only selector 0 needs it; unsubscribing
        // works without one.
        String endpointArn = MessagingManager.getEndpointArn();
        if (topic == null || sns == null)
        {
            manager.getLogger().warn("TopicSubscribeTask: no topic or SNS client for " + arn);
            return;
        }
        try
        {
            switch (selector)
            {
                // region MessagingManager (developer "loginui")
                case 0:
                {
                    if (endpointArn == null || endpointArn.isEmpty())
                    {
                        manager.getLogger().warn("TopicSubscribeTask: no endpoint to subscribe " + arn);
                        return;
                    }
                    // SNS returns the new subscription's ARN. Selector 1 later needs it to
                    // unsubscribe, so it is kept on the topic and saved.
                    topic.subscriptionArn = sns.subscribe(new SubscribeRequest(arn, "application", endpointArn)).getSubscriptionArn();
                    MessageTopics.saveSubscriptionArn(topic);
                    final String subscribed = arn;
                    ((MessagingManagerNotifier) manager.getNotifier()).notifyEvent(sync -> sync.onTopicSubscribed(subscribed));
                    break;
                }
                case 1:
                {
                    // With no stored subscription ARN nothing is sent to SNS, yet the topic is
                    // still cleared, saved and announced. Either way, the local state ends up
                    // unsubscribed.
                    if (topic.subscriptionArn != null && !topic.subscriptionArn.isEmpty())
                        sns.unsubscribe(new UnsubscribeRequest(topic.subscriptionArn));
                    topic.subscriptionArn = null;
                    MessageTopics.saveSubscriptionArn(topic);
                    final String unsubscribed = arn;
                    ((MessagingManagerNotifier) manager.getNotifier()).notifyEvent(sync -> sync.onTopicUnsubscribed(unsubscribed));
                    break;
                }
                // endregion MessagingManager
            }
        }
        catch (Exception ex)
        {
            // An SNS failure skips the saving and the notification, so the stored ARN keeps its
            // previous value.
            manager.getLogger().error("TopicSubscribeTask " + arn, ex);
        }
    }
}
