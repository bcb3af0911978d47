/*
 * Builds the app's managers on a background thread, registering each under its class in Managers
 * and recording it in created. It then returns to the main thread to run postInitialize on every
 * recorded manager and to start the home screen. A manager is created only when Managers.get has
 * none for its class, so on a repeated start created holds just the new ones, and only those get
 * doUpdate and postInitialize. StorageManager is set up before the managers whose folders it
 * resolves. After the home is started, the phone may also open the guide, what's new or the login
 * screen on top, and the launcher finishes.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.crashlytics.CrashlyticsManager;
import com.jalrafen.audiobible.data.appcatalog.AppCatalog;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.data.tvmediasession.TvMediaSessionManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.network.NetworkManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.DeviceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * Launcher. Creates, registers and initializes every manager that BaseActivity.checkManagers
 * requires, then opens the phone or TV home and passes the incoming intent on. The managers are
 * created on a worker thread; the home opens on the main thread once all of them report
 * initialized. A second start (BaseActivity restart) only creates what is missing.
 */
public class InitActivity extends AppCompatActivity
{
    /**
     * Logs manager setup failures, which are caught so they do not stop startup.
     */
    public static final Logger logger = LoggerFactory.getLogger(InitActivity.class);

    /** Managers created by this start, in creation order, for postInitialize. */
    public final ArrayList<IManager> created = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup does storage and file work, so it runs off the main thread. onManagersInitialized
        // is posted whether setup finished or threw, so the home still opens after a failure, with
        // whatever managers were registered up to that point.
        new Thread(() -> {
            try
            {
                initializeManagers();
            }
            catch (Exception e)
            {
                logger.error("Failed to initialize managers.", e);
            }
            runOnUiThread(this::onManagersInitialized);
        }, "InitActivity").start();
    }

    /**
     * Registers the manager under its class, so Managers.get returns it for that class.
     */
    public final void register(Class<?> kls, IManager manager)
    {
        Managers.register(kls, manager);
        // created keeps registration order, which is the order doUpdate and postInitialize later
        // run in.
        created.add(manager);
    }

    public final void initializeManagers()
    {
        // Runs on every start, unguarded, before any manager is looked up.
        UserSettings.initialize();

        if (Managers.get(NetworkManager.class) == null)
        {
            NetworkManager networkManager = new NetworkManager();
            networkManager.initialize();
            register(NetworkManager.class, networkManager);
        }

        // Kept in a local even when it already exists, because the library, user content and
        // history folders below are resolved through it.
        StorageManager storageManager = Managers.get(StorageManager.class);
        if (storageManager == null)
        {
            storageManager = new StorageManager();
            storageManager.initializeStorage();
            register(StorageManager.class, storageManager);
        }

        if (Managers.get(Library.class) == null)
        {
            String libraryPath = storageManager.resolvePath("bibles");
            // mkdirs returns false when the folder already exists; the result is ignored, so an
            // existing library folder is reused as it is.
            new File(libraryPath).mkdirs();
            Library library = new Library(libraryPath);
            // The library is registered before loadBibles runs, so Managers.get(Library.class)
            // already returns it while bibles load.
            register(Library.class, library);
            library.loadBibles(true);
        }

        if (Managers.get(AppCatalog.class) == null)
        {
            // AppCatalog, SyncManager, TrackerManager and CrashlyticsManager are shared single
            // instances that are set up in place and registered, not constructed here.
            AppCatalog.instance.initialize();
            register(AppCatalog.class, AppCatalog.instance);
        }

        if (Managers.get(BillingManager.class) == null)
        {
            BillingManager billingManager = new BillingManager();
            // Billing is registered before its initialize call, so it is reachable through
            // Managers while initializing. The network, storage, catalog, sync and tracker
            // managers are registered only after their setup call returns.
            register(BillingManager.class, billingManager);
            billingManager.initialize();
        }

        if (Managers.get(UserContentManager.class) == null)
        {
            String userContentPath = storageManager.resolvePath("usercontent");
            String playlistFolderPath = storageManager.resolvePath("playlists");
            new File(userContentPath).mkdirs();
            new File(playlistFolderPath).mkdirs();
            // User content gets two folders, one for its own data and one for playlists, and both
            // exist before the manager is built.
            UserContentManager userContentManager = new UserContentManager(userContentPath, playlistFolderPath);
            register(UserContentManager.class, userContentManager);
            userContentManager.initialize();
        }

        if (Managers.get(HistoryManager.class) == null)
        {
            String historyDir = storageManager.resolvePath("history");
            new File(historyDir).mkdirs();
            HistoryManager historyManager = new HistoryManager(historyDir);
            register(HistoryManager.class, historyManager);
            historyManager.loadHistory();
        }

        if (Managers.get(LoginManager.class) == null)
        {
            LoginManager loginManager = new LoginManager();
            register(LoginManager.class, loginManager);
            // LoginManager has no initialize(): it is ready once created, and reruns its
            // organization check on each application event (removed again by shutdown).
            BibleApplication.addEventSync(loginManager.appSyncListener);
            loginManager.initialized = true;
        }

        if (Managers.get(SyncManager.class) == null)
        {
            SyncManager.INSTANCE.initialize();
            register(SyncManager.class, SyncManager.INSTANCE);
        }

        if (Managers.get(TrackerManager.class) == null)
        {
            TrackerManager.INSTANCE.initialize();
            register(TrackerManager.class, TrackerManager.INSTANCE);
        }

        if (Managers.get(BibleExtensionManager.class) == null)
        {
            BibleExtensionManager bibleExtensionManager = new BibleExtensionManager();
            register(BibleExtensionManager.class, bibleExtensionManager);
            // Rechecks extensions on application events; shutdown removes the listener again.
            BibleApplication.addEventSync(bibleExtensionManager.appListener);
            // No initialize call is made for this manager, so its enabled and ready flags are set
            // directly after registration.
            bibleExtensionManager.enabled = true;
            bibleExtensionManager.ready = true;
        }

        if (Managers.get(ResourceManager.class) == null)
        {
            ResourceManager resourceManager = new ResourceManager();
            register(ResourceManager.class, resourceManager);
            resourceManager.initialize();
        }

        if (Managers.get(SermonsManager.class) == null)
        {
            // Only constructed and registered; no setup call is made on it here.
            register(SermonsManager.class, new SermonsManager());
        }

        if (Managers.get(CastManager.class) == null)
        {
            CastManager castManager = new CastManager(getApplicationContext());
            register(CastManager.class, castManager);
            castManager.initialize();
        }

        // Created only on television devices; on a phone Managers.get(TvMediaSessionManager.class)
        // stays null.
        if (DeviceUtils.isTelevision() && Managers.get(TvMediaSessionManager.class) == null)
        {
            register(TvMediaSessionManager.class, new TvMediaSessionManager(getApplicationContext()));
        }

        // Messaging is optional: without a push provider the manager stays uninitialized and is
        // not registered (callers check MessagingManager.getInstance() for null).
        if (Managers.get(MessagingManager.class) == null)
        {
            try
            {
                MessagingManager messagingManager = new MessagingManager();
                messagingManager.initialize();
                if (messagingManager.isInitialized())
                    register(MessagingManager.class, messagingManager);
            }
            catch (Exception e)
            {
                // A failure here is only a warning, and startup continues without messaging.
                logger.warn("Messaging not available.", e);
            }
        }

        if (Managers.get(CrashlyticsManager.class) == null)
        {
            // Marked initialized directly; no other setup call is made on it here.
            CrashlyticsManager.INSTANCE.setInitialized(true);
            register(CrashlyticsManager.class, CrashlyticsManager.INSTANCE);
        }

        // After an update every manager may clean up what older versions left behind.
        if (AppSettings.Companion.getBoolean("appUpdated"))
        {
            // Only managers created by this start get doUpdate. A failure in one is logged, and
            // the rest still run.
            for (IManager manager : created)
            {
                try
                {
                    manager.doUpdate();
                }
                catch (Exception e)
                {
                    logger.error("doUpdate failed for " + manager.getClass().getName(), e);
                }
            }
        }
    }

    public final void onManagersInitialized()
    {
        // postInitialize runs on the main thread once every manager exists, since several of
        // them look up others.
        for (IManager manager : created)
        {
            try
            {
                // Each call is wrapped, so one failing manager neither stops the others nor keeps
                // the home from opening.
                manager.postInitialize();
            }
            catch (Exception e)
            {
                logger.error("postInitialize failed for " + manager.getClass().getName(), e);
            }
        }

        // If the launcher was closed while loading, nothing is started. postInitialize has already
        // run above, so the managers are still set up.
        if (isFinishing() || isDestroyed())
            return;

        final boolean television = DeviceUtils.isTelevision();
        final Intent incoming = getIntent();
        final Intent home = new Intent(this, television ? TvMainActivity.class : MainActivity.class);
        // Pass on app links, widget and notification actions with their extras.
        if (incoming != null)
        {
            // A plain launcher start keeps the home's default action. Any other action is copied
            // with its data and MIME type, so the home handles the link or action itself.
            if (!Intent.ACTION_MAIN.equals(incoming.getAction()))
            {
                home.setAction(incoming.getAction());
                home.setDataAndType(incoming.getData(), incoming.getType());
            }
            if (incoming.getExtras() != null)
                home.putExtras(incoming.getExtras());
        }
        // The update flag is read again here and reaches the home as the doUpdates extra.
        final boolean appUpdated = AppSettings.Companion.getBoolean("appUpdated");
        if (appUpdated)
            home.putExtra("doUpdates", true);
        // With CLEAR_TOP, a home already running in the task has the screens above it closed
        // instead of a second copy being stacked.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);

        // Phone only: the guide on the first run, what's new after an update. Both just finish,
        // which returns to the home.
        if (!television && !created.isEmpty())
        {
            // Reached only when this start created at least one manager, so a restart that found
            // every manager in place opens no guide, what's new or login screen.
            final SharedPreferences settings = getSharedPreferences("user_settings", Context.MODE_PRIVATE);
            // The flag is saved before the guide opens, so the guide shows once even if it is
            // closed early. On a first run, what's new is skipped even after an update.
            if (!settings.getBoolean("guideShown", false))
            {
                settings.edit().putBoolean("guideShown", true).apply();
                startActivity(new Intent(this, GuideActivity.class));
            }
            else if (appUpdated)
            {
                final Intent whatsNew = new Intent(this, WhatsNewActivity.class);
                whatsNew.putExtra("closeOnError", true);
                startActivity(whatsNew);
            }

            // Login gate: when the app cannot be used signed out, the login screen goes on top.
            final LoginManager loginManager = LoginManager.getInstance();
            // The gate is skipped when no login manager is registered. Otherwise the login screen
            // is started last, so it sits above the guide or what's new.
            if (AppSettings.Companion.getBoolean("loginrequiretouseapp") && loginManager != null && !loginManager.isLoggedIn())
                startActivity(new Intent(this, LoginActivity.class));
        }

        // Reached on every path past the finishing check. The launcher leaves the stack, so Back
        // from the home does not return to it.
        finish();
    }
}
