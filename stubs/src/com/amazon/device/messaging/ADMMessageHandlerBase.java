/*
 * Stand-in for the Amazon Device Messaging library, which is not served here: only the members the
 * app calls. The handler service hands a message intent to onMessage and a registration intent to onRegistered.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService
{
    static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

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
        if (RECEIVE.equals(intent.getAction()))
            onMessage(intent);
        else if (REGISTRATION.equals(intent.getAction()))
            onRegistered(intent.getStringExtra("registration_id"));
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);
}
