package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Notifier of UserContentManager; the events are sent with notifyEvent and the unnamed event
 * runners.
 */
public class UserContentStatusNotifier extends EventNotifier<UserContentHelper.UserContentEventSync>
{
}
