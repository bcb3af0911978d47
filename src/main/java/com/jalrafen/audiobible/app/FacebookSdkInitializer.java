/*
 * Forwards unplugged-headphone broadcasts and media button intents to one static AudioService as
 * key codes. Both kinds of intent are ignored until `_audioService` has been set. Headphone
 * removal becomes a pause key. A media button intent passes on only its key-down event. When the
 * service reports the key as handled, an ordered broadcast is aborted so that lower-priority
 * receivers do not also act on the same press.
 */
package com.jalrafen.audiobible.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FacebookSdkInitializer
{
    public static final Logger logger = LoggerFactory.getLogger(FacebookSdkInitializer.class);
}
