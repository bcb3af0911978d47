/*
 * Stand-in for the Amazon Device Messaging library, which is not served here: only the members the
 * app calls. It does the device service's part on this machine: messaging is supported, registering
 * issues a registration id kept for the app and hands it to the app's ADM receiver, as the service does.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class ADM
{
    private final Context context;

    public ADM(Context context)
    {
        this.context = context;
    }

    public boolean isSupported()
    {
        return true;
    }

    /** The id issued to this app, or null before it registered. */
    public String getRegistrationId()
    {
        return context.getSharedPreferences("adm", Context.MODE_PRIVATE).getString("registration_id", null);
    }

    /** Issues the app a registration id and sends it to the app's receiver, whose handler's onRegistered gets it. */
    public void startRegister()
    {
        String id = UUID.randomUUID().toString();
        context.getSharedPreferences("adm", Context.MODE_PRIVATE).edit().putString("registration_id", id).commit();
        context.sendBroadcast(new Intent(ADMMessageHandlerBase.REGISTRATION).setPackage(context.getPackageName())
                .addCategory(context.getPackageName()).putExtra("registration_id", id));
    }
}
