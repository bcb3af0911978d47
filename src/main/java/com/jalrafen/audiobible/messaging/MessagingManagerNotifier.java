/*
 * Event notifier for MessagingManagerEventSync listeners; createNotifier() supplies it and the
 * manager dispatches messaging events through it.
 */
package com.jalrafen.audiobible.messaging;

import com.jalrafen.audiobible.util.EventNotifier;

/**
 *  the messaging manager notifier.
 */
public class MessagingManagerNotifier extends EventNotifier<MessagingManagerHelper.MessagingManagerEventSync> {

    public MessagingManagerNotifier()
    {
        super();
    }
}
