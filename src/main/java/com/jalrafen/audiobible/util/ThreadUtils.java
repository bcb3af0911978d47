/*
 * Builds three shared thread pools once, when the class is first loaded, and exposes them as
 * static fields so callers can submit work without creating their own threads. The two general
 * pools use the same sizing, derived from the processor count, and differ only in the priority and
 * name their threads get. A single-thread scheduled pool handles delayed or periodic tasks. Every
 * thread comes from PriorityThreadFactory, which numbers each thread it names and wraps each task
 * in PriorityRunnable.
 */
package com.jalrafen.audiobible.util;

import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils
{
    public static final ThreadPoolExecutor backgroundExecutor;
    public static final ThreadPoolExecutor defaultExecutor;
    public static final ScheduledThreadPoolExecutor scheduledExecutor;

    static
    {
        final int cores = Runtime.getRuntime().availableProcessors();
        // Core size is cores minus one, clamped to the range 2 to 4: one core gives 2, four cores
        // give 3 and eight cores give 4.
        final int coreThreads = Math.max(2, Math.min(cores - 1, 4));
        final int maxThreads = (cores * 2) + 1;
        // Idle threads above the core size end after 30 seconds.
        final long keepAliveTime = 30;

        backgroundExecutor = new ThreadPoolExecutor(
            coreThreads,
            maxThreads,
            keepAliveTime,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, "BackgroundExecutor"));

        defaultExecutor = new ThreadPoolExecutor(
            coreThreads,
            maxThreads,
            keepAliveTime,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new PriorityThreadFactory(Process.THREAD_PRIORITY_DEFAULT, "DefaultExecutor"));

        scheduledExecutor = new ScheduledThreadPoolExecutor(1,
            new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, "ScheduledExecutor"));
    }

    public static void executeInBackground(final Runnable command)
    {
        backgroundExecutor.execute(command);
    }

    public static void execute(final Runnable command)
    {
        backgroundExecutor.execute(command);
    }

    public static class PriorityThreadFactory implements ThreadFactory
    {
        /**
         * The counter starts at 1, so the first thread of a pool is named like "BackgroundExecutor
         * #1". It is atomic so that concurrent newThread calls never take the same number.
         */
        public final AtomicInteger threadCounter = new AtomicInteger(1);
        public final byte priority;
        public final String namePrefix;

        public PriorityThreadFactory(final int priority, final String namePrefix)
        {
            // Android process thread priorities run from -20 to 19, so narrowing them to a byte
            // keeps their values.
            this.priority = (byte) priority;
            this.namePrefix = namePrefix;
        }

        @Override
        public final Thread newThread(final Runnable runnable)
        {
            // Each thread runs the task wrapped in PriorityRunnable together with this factory.
            // Its name is the prefix plus the next count, for example "DefaultExecutor #2".
            return new Thread(new PriorityRunnable(this, runnable, (byte) 2),
                namePrefix + " #" + (threadCounter.getAndIncrement()));
        }
    }
}
