package com.jalrafen.audiobible.util;

import android.os.Process;

/**
 * Runs a pool task on a thread made by ThreadUtils.PriorityThreadFactory: sets the factory's
 * thread priority first, then runs the wrapped task.
 */
public final class PriorityRunnable implements Runnable
{
    public final ThreadUtils.PriorityThreadFactory factory;
    public final Runnable runnable;
    public final byte selector;

    public PriorityRunnable(ThreadUtils.PriorityThreadFactory factory, Runnable runnable, byte selector)
    {
        this.factory = factory;
        this.runnable = runnable;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        Process.setThreadPriority(factory.priority);
        runnable.run();
    }
}
