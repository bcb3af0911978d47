/*
 * Keeps the device awake and the Wi-Fi radio in a high-performance mode while a media screen runs,
 * and holds playback state shared with subclasses. onCreate creates a main-thread Handler.
 * onResume acquires a partial wake lock with a four-hour timeout and, only on a Wi-Fi connection,
 * a Wi-Fi lock; onPause releases the wake lock, while the Wi-Fi lock lasts until onDestroy.
 * PlayingLogTicker runs on the same Handler, re-posting itself every minute and logging an
 * analytics event while the playing flag is set.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.NetworkUtils;

public class BaseMediaActivity extends BaseActivity
{
    public MediaItem currentItem;
    public String title;

    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    public boolean playing;
    /**
     * Main-looper Handler created in onCreate, so callbacks posted to it run on the UI thread;
     * onDestroy removes progressRunnable from it, and PlayingLogTicker re-posts itself here.
     */
    public Handler handler;
    public Runnable progressRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the pending callback keeps it from firing against a destroyed activity.
        if (handler != null && progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
        }

        playing = false;

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The wake lock is held only between onResume and onPause; clearing the field lets the
        // next onResume create a fresh one.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ab:MediaPlayerActivityWakeLock");
            // 4*60*60*1000 = 14,400,000 ms, so the system drops the lock after four hours even if
            // onPause never runs.
            wakeLock.acquire(4*60*60*1000L /*4 hours*/);
        }

        // The null check keeps a resume from creating a second Wi-Fi lock, since this lock is
        // released only in onDestroy.
        if (wifiLock == null) {
            NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();

            if (networkType == NetworkUtils.NetworkType.WIFI) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                assert wifiManager != null;

                // API 34 and later use the low-latency mode; older versions fall back to the
                // deprecated high-performance mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, this.getClass().getName());
                }
                else {
                    //noinspection deprecation
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, this.getClass().getName());
                }
                // Without reference counting, the single release in onDestroy frees the lock
                // completely.
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        }
    }

    /**
     * A Runnable that reschedules itself every minute and logs a playing event while media is playing.
     */
    static class PlayingLogTicker implements Runnable {
        public final MediaPlayerActivity   activity;

        public PlayingLogTicker(MediaPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Re-posting before logging keeps the 60000 ms cycle alive even if logging fails, so
            // the ticker runs until it is removed from the handler.
            this.activity.handler.postDelayed(this, 60000L);

            if (this.activity.playing) {
                // Logs the item's name, or its URL when the name is null.
                AnalyticsTracker.getInstance().logEvent(1L, "media player", "playing", this.activity.currentItem.name == null ? this.activity.currentItem.url : this.activity.currentItem.name);
            }
        }
    }
}
