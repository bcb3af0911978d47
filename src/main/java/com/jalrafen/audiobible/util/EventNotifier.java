/*
 * Keeps a thread-safe, duplicate-free list of listeners and delivers events to them on the main
 * thread. notifyEvent posts one task per listener registered at that moment. Each task checks that
 * its listener is still registered before running, and a listener whose callback throws is logged
 * and removed.
 */
package com.jalrafen.audiobible.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventNotifier<T extends EventSync>
{
    private final Logger _logger = LoggerFactory.getLogger(getClass());
    private final CopyOnWriteArrayList<T> _syncs = new CopyOnWriteArrayList<>();


    public static class MainHandlerHolder
    {
        public static final Handler handler = new Handler(Looper.getMainLooper());
    }


    public interface EventRunner<T>
    {
        void run(T sync);
    }


    public void addSync(T sync) {
        // addIfAbsent keeps a listener from being registered twice, so it receives each event
        // once.
        _syncs.addIfAbsent(sync);
    }


    public void notifyEvent(EventRunner<T> runner) {
        if(runner != null) {
            for(T sync : _syncs) {
                MainHandlerHolder.handler.post(() -> notifySync(sync, runner));
            }
        }
    }


    public void removeSync(T sync) {
        _syncs.remove(sync);
    }


    public final void notifySync(EventSync sync, EventRunner runner) {
        if(!_syncs.contains(sync)) {
            return;
        }

        try {
            runner.run(sync);
        } catch (Exception e) {
            _logger.error("Error sending event notification", e);
            removeSync((T) sync);
        }
    }
}
