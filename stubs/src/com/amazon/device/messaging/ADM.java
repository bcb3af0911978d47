/*
 * Stand-in for the Amazon Device Messaging library, which is not served here: only the members the
 * app calls, with no device messaging present (nothing registers, no message ever arrives).
 */
package com.amazon.device.messaging;

import android.content.Context;

public final class ADM
{
    public ADM(Context context)
    {
    }

    /** No device messaging is present. */
    public boolean isSupported()
    {
        return false;
    }

    public String getRegistrationId()
    {
        return null;
    }

    public void startRegister()
    {
    }
}
