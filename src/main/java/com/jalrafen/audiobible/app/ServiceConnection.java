/*
 * Implements Android's service-connection callbacks with empty bodies, so a bind made with it
 * keeps nothing from the connection.
 */
package com.jalrafen.audiobible.app;

import android.content.ComponentName;
import android.os.IBinder;

public class ServiceConnection implements android.content.ServiceConnection
{
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
    }
}
