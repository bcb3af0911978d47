package com.jalrafen.audiobible.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;

import org.dortefen.lcmbible.R;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The application: app-wide context, foreground/background tracking through the activity
 * lifecycle, run counting, and the registry of application listeners. The managers are created
 * and registered by the launcher activity, not here.
 */
public class BibleApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    // ============================================================================================
    // Singleton
    // ============================================================================================

    public static BibleApplication instance;
    public static Context context;

    public static BibleApplication getInstance()
    {
        return instance;
    }

    public static Context getContext()
    {
        return context;
    }

    public static Context getAppContext()
    {
        return context;
    }

    public static Context applicationContext()
    {
        return context;
    }

    public static Context context()
    {
        return context;
    }

    public static Context c()
    {
        return context;
    }

    // ============================================================================================
    // Events
    // ============================================================================================

    /**
     * Application listener. Every callback is a no-op, so listeners override only what they need.
     * The foreground callbacks are all called when the app enters the foreground, the background
     * callbacks when it enters the background.
     */
    public abstract static class BibleApplicationEventSync extends EventSync
    {
        public void onEnteredForeground() {}
        public void onAppForegrounded() {}
        public void onApplicationEnteredForeground() {}
        public void onAppResumed() {}
        public void onBibleApplicationEvent() {}
        public void onEventSync() {}
        public void refreshCatalog() {}

        public void onEnteredBackground() {}
        public void onAppBackgrounded() {}
        public void onApplicationEnteredBackground() {}
    }

    public static final EventNotifier<BibleApplicationEventSync> notifier = new EventNotifier<>();

    public static void addSync(BibleApplicationEventSync sync)
    {
        notifier.addSync(sync);
    }

    public static void removeSync(BibleApplicationEventSync sync)
    {
        notifier.removeSync(sync);
    }

    public static void addEventSync(BibleApplicationEventSync sync)
    {
        notifier.addSync(sync);
    }

    public static void removeEventSync(BibleApplicationEventSync sync)
    {
        notifier.removeSync(sync);
    }

    public static void unregisterEventSync(BibleApplicationEventSync sync)
    {
        notifier.removeSync(sync);
    }

    public static void removeEventSyncListener(BibleApplicationEventSync sync)
    {
        notifier.removeSync(sync);
    }

    public static void h(BibleApplicationEventSync sync)
    {
        notifier.addSync(sync);
    }

    // ============================================================================================
    // State
    // ============================================================================================

    public final Logger logger = LoggerFactory.getLogger(BibleApplication.class);

    /**
     * Activities created and not yet destroyed, oldest first.
     */
    public final ArrayList<Activity> activityStack = new ArrayList<>();
    public boolean restartPromptShown;
    /**
     * Set while playback keeps the analytics session alive in the background.
     */
    public boolean extendSession;

    /**
     * Started activities; the app is in the foreground while this is above zero.
     */
    public int startedActivities;

    public static boolean isInBackground()
    {
        return instance == null || instance.startedActivities == 0;
    }

    // ============================================================================================
    // Application
    // ============================================================================================

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        initLogging();
        initFirebase();
        registerActivityLifecycleCallbacks(this);
        initSettings();
        countRun();
    }

    /**
     * Logback finds assets/logback.xml on its own only inside an APK; when it has not (no file
     * appender yet), the same file is read through the asset manager.
     */
    public void initLogging()
    {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        if (loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("FILE") != null
                && getFilesDir().getAbsolutePath().equals(loggerContext.getProperty("DATA_DIR")))
            return;
        try
        {
            loggerContext.reset();
            loggerContext.putProperty("DATA_DIR", getFilesDir().getAbsolutePath());
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(loggerContext);
            configurator.doConfigure(getAssets().open("logback.xml"));
        }
        catch (Exception e)
        {
            android.util.Log.e("BibleApplication", "initLogging", e);
        }
    }

    /**
     * FirebaseApp from the resource values (google_app_id, google_api_key, project_id...). Without
     * Google services it may fail: the app runs on, and the Crashlytics and analytics helpers then
     * do nothing.
     */
    public void initFirebase()
    {
        try
        {
            FirebaseApp.initializeApp(this);
        }
        catch (Exception e)
        {
            logger.warn("Firebase not initialised", e);
        }
    }

    /**
     * Points AppSettings at the resources (setting name to resource id) and at the build numbers.
     */
    public void initSettings()
    {
        HashMap<String, Integer> keyMap = new HashMap<>();
        for (Class<?> kls : new Class<?>[] { R.bool.class, R.integer.class, R.string.class, R.array.class })
        {
            for (Field field : kls.getFields())
            {
                try
                {
                    keyMap.put(field.getName(), field.getInt(null));
                }
                catch (IllegalAccessException e)
                {
                    logger.error("initSettings", e);
                }
            }
        }
        AppSettings.Companion.setKey_map((HashMap) keyMap);

        SharedPreferences settings = getSharedPreferences("user_settings", Context.MODE_PRIVATE);
        int currentBuild = (int) getPackageInfo().versionCode;
        AppSettings.Companion.setCurrentBuild(currentBuild);
        // A first install counts as an update from build 0, so MainActivity installs the default Bible ("doUpdates").
        AppSettings.Companion.setPreviousBuild(settings.getInt("currentBuild", 0));
        AppSettings.Companion.setCurrentVersion(getVersionName());
        settings.edit().putInt("currentBuild", currentBuild).apply();
    }

    /**
     * Counts the runs and keeps the time of the first one (used for the review prompt).
     */
    public void countRun()
    {
        SharedPreferences settings = getSharedPreferences("user_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("appRunCount", settings.getInt("appRunCount", 0) + 1);
        if (!settings.contains("appFirstRun"))
            editor.putLong("appFirstRun", new Date().getTime());
        editor.apply();
    }

    public PackageInfo getPackageInfo()
    {
        try
        {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (Exception e)
        {
            logger.error("getPackageInfo", e);
            return new PackageInfo();
        }
    }

    public static String getAppName()
    {
        return instance.getApplicationInfo().loadLabel(instance.getPackageManager()).toString();
    }

    public static String getVersionName()
    {
        String versionName = instance.getPackageInfo().versionName;
        return versionName != null ? versionName : "";
    }

    /**
     * Platform of the store SKUs the app uses (catalog Sku.platform, Bible SKU suffix).
     */
    public static String getPlatformName()
    {
        return "android";
    }

    public static String currentPlatform()
    {
        return getPlatformName();
    }

    public static String f()
    {
        return getPlatformName();
    }

    /**
     * Starts the app again from its launcher and closes every open activity.
     */
    public static void restart()
    {
        Intent intent = instance.getPackageManager().getLaunchIntentForPackage(instance.getPackageName());
        if (intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            instance.startActivity(intent);
        }
        for (Activity activity : new ArrayList<>(instance.activityStack))
            activity.finish();
    }

    // ============================================================================================
    // Activity lifecycle
    // ============================================================================================

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        activityStack.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        if (startedActivities++ == 0)
        {
            logger.info("entered foreground");
            notifier.notifyEvent(s -> {
                s.onEnteredForeground();
                s.onAppForegrounded();
                s.onApplicationEnteredForeground();
                s.onAppResumed();
                s.onBibleApplicationEvent();
                s.onEventSync();
                s.refreshCatalog();
            });
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        if (startedActivities > 0 && --startedActivities == 0)
        {
            logger.info("entered background");
            notifier.notifyEvent(s -> {
                s.onEnteredBackground();
                s.onAppBackgrounded();
                s.onApplicationEnteredBackground();
            });
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        activityStack.remove(activity);
    }
}
