/*
 * Stand-in for the Amazon Device Messaging library, which is not served here: only the members the
 * app calls (the device service itself is stood in for by ADM and ADMMessageReceiver).
 */
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerJobBase extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistrationError(Context context, String error);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
