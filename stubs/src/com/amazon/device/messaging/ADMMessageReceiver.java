/*
 * Stand-in for the Amazon Device Messaging library, which is not served here: only the members the
 * app calls. The receiver starts the app's handler service with each intent the service sends it.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver
{
    private final Class<?> handlerClass;

    public ADMMessageReceiver(Class<?> handlerClass)
    {
        this.handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(intent).setClass(context, handlerClass));
    }
}
