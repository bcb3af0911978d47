/*
 * Stand-in for the Amazon Device Messaging library, which is not served here: only the members the
 * app calls (the device service itself is stood in for by ADM and ADMMessageReceiver).
 */
package com.amazon.device.messaging.development;

import android.content.Context;

public final class ADMManifest
{
    public static void checkManifestAuthoredProperly(Context context)
    {
    }
}
