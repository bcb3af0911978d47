/*
 * Stand-in for the Amazon Device Messaging library, which is not served here: only the members the
 * app calls, with no device messaging present (nothing registers, no message ever arrives).
 */
package com.amazon.device.messaging.development;

import android.content.Context;

public final class ADMManifest
{
    public static void checkManifestAuthoredProperly(Context context)
    {
    }
}
