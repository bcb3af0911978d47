package com.jalrafen.audiobible.util;

/**
 * Base of every listener registered with an EventNotifier. Subclasses add their own no-op
 * callbacks; the base carries nothing.
 */
public abstract class EventSync
{
    public EventSync()
    {
    }
}
