/*
 * Delivers messages on the main thread while holding the activity only through a weak reference,
 * so a queued message does not keep a finished activity in memory. Subclasses override
 * onActivityMessage, which handleMessage calls only while the activity is still reachable.
 * Messages that arrive after the activity is collected are dropped.
 */
package com.jalrafen.audiobible.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrafen.audiobible.activity.BaseActivity;

import java.lang.ref.WeakReference;

public class WeakHandler<T extends Activity> extends Handler
{
    public final WeakReference<T> activityRef;

    public WeakHandler(final BaseActivity activity)
    {
        super(Looper.getMainLooper());
        activityRef = new WeakReference<>((T) activity);
    }

    public void onActivityMessage(final Message message)
    {
    }

    @Override
    public final void handleMessage(final Message message)
    {
        if (activityRef.get() != null)
        {
            onActivityMessage(message);
        }
    }
}
