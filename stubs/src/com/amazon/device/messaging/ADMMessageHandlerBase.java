/*
 * Stand-in for the Amazon Device Messaging library, which is not served here: only the members the
 * app calls, with no device messaging present (nothing registers, no message ever arrives).
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService
{
    public ADMMessageHandlerBase()
    {
        super("ADMMessageHandlerBase");
    }

    public ADMMessageHandlerBase(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);
}
