/*
 * A broadcast receiver whose onReceive ignores every intent it is given.
 */
package com.jalrafen.audiobible.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TvRemoteEventReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
    }
}
