/*
 * Stand-in for the Amazon Device Messaging library, which is not served here: only the members the
 * app calls, with no device messaging present (nothing registers, no message ever arrives).
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver
{
    public ADMMessageReceiver(Class<?> handlerClass)
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
