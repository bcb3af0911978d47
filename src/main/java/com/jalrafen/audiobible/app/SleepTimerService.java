/*
 * Runs a sleep timer inside a bound service and reports its lifecycle through one static notifier
 * shared by all instances. onCreate builds the binder that onBind returns, which gives bound
 * clients direct access to the service object. start accepts a new mode only while the timer is
 * OFF. In TIME mode it counts whole seconds down on the main looper, sending a tick each second
 * and, at zero, stopping the timer and reporting expiry. For CHAPTER and BOOK, start only records
 * the mode and sends onTimerStarted, and stopTimer is what returns any mode to OFF.
 */
package com.jalrafen.audiobible.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;

public class SleepTimerService extends Service
{
    public static class SleepTimerServiceEventNotifier extends EventNotifier<SleepTimerServiceEventSync> {}

    public enum SleepTimerMode
    {
        OFF,
        TIME,
        CHAPTER,
        BOOK
    }

    public static abstract class SleepTimerServiceEventSync
            extends EventSync
    {
		public void onTimerStarted() {}

		public void onTimerStopped() {}

		public void onTimerTick() {}

		public void onTimerExpired() {}
    }

	public static class SleepTimerServiceBinder extends Binder
    {
		public final SleepTimerService service;

		public SleepTimerServiceBinder(final SleepTimerService service)
        {
			this.service = service;
		}
	}

	/**
	 * Static, so listeners registered before the service exists, or from any component, get the
	 * same events.
	 */
	public static final SleepTimerServiceEventNotifier eventNotifier = new SleepTimerServiceEventNotifier();
	// Name PlayerMenuFragment uses for the same notifier.
	public static final SleepTimerServiceEventNotifier notifier = eventNotifier;

	/**
	 * OFF is the only state in which start accepts a new timer.
	 */
	public SleepTimerMode mode = SleepTimerMode.OFF;

	public SleepTimerServiceBinder binder;

	/**
	 * Both hold seconds in TIME mode. timerDuration keeps the requested total, remainingTime
	 * counts down from it, and stopTimer resets both to 0.
	 */
	public long timerDuration;
	public long remainingTime;

	/**
	 * Generation counter raised by each TIME start. Example: if stop and a new start happen within
	 * one second, the old runnable sees an older run value and exits, so two countdowns never run
	 * at once.
	 */
	private int timerRun;

	/**
	 * Example: start(3, TIME) sends onTimerStarted, then a tick at 1 s (2 left), a tick at 2 s (1
	 * left), and at 3 s onTimerStopped followed by onTimerExpired. Calls made while a timer is
	 * active are ignored.
	 */
	public final void start(final long value, final SleepTimerMode mode)
    {
		if (this.mode != SleepTimerMode.OFF)
        {
			return;
		}

		this.mode = mode;

		// Sent before the value is checked, so a TIME start with a non-positive value sends
		// onTimerStarted and then onTimerStopped immediately.
		eventNotifier.notifyEvent(SleepTimerServiceEventSync::onTimerStarted);

		if (this.mode == SleepTimerMode.TIME)
        {
			if (value > 0)
            {
				timerDuration = value;
				remainingTime = value;

                // Posting to the main looper keeps the countdown on the same thread as the
                // service's lifecycle callbacks, whatever thread start is called from.
                final Handler handler = new Handler(Looper.getMainLooper());
                final int run = ++timerRun;

                // Counts down once per second while the timer stays in TIME mode.
                final Runnable task = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // After a stop, a mode change or a newer start, the pending run exits
                        // without reposting, which ends the chain.
                        if (run == timerRun && SleepTimerService.this.mode == SleepTimerMode.TIME && remainingTime > 0)
                        {
                            --remainingTime;

                            // No tick is sent for the last second; reaching zero produces the
                            // stopped and expired events instead.
                            if (remainingTime > 0)
                            {
                                eventNotifier.notifyEvent(listener -> listener.onTimerTick());
                            }

                            if (remainingTime > 0)
                            {
                                handler.postDelayed(this, 1000);
                            }
                            else
                            {
                                // stopTimer runs first, so listeners see OFF mode and zeroed
                                // counters when onTimerExpired arrives.
                                stopTimer();
                                eventNotifier.notifyEvent(SleepTimerServiceEventSync::onTimerExpired);
                            }
                        }
                    }
                };

            	handler.postDelayed(task, 1000);
			}
			else
            {
				stopTimer();
			}
		}
	}

	/**
	 * Does not raise timerRun; a pending countdown step ends because it finds the mode is no
	 * longer TIME.
	 */
	public final void stopTimer()
    {
		mode = SleepTimerMode.OFF;
		timerDuration = 0;
		remainingTime = 0;

		eventNotifier.notifyEvent(SleepTimerServiceEventSync::onTimerStopped);
	}

	@Override
	public final IBinder onBind(final Intent intent)
    {
		return binder;
	}

	@Override
	public final void onCreate()
    {
		// The binder is created here, so onBind returns null for any bind that happens before
		// onCreate.
		binder = new SleepTimerServiceBinder(this);
	}
}
