/*
 * Base for the app's activities: it stops screens from running when the app's managers are not
 * ready, binds a toolbar from each content view as the action bar, and applies window and tracking
 * state on every resume. checkManagers runs before super in onCreate, onStart and onRestart, so a
 * screen reached without ready managers finishes and, if it is the task root, restarts through
 * InitActivity. Every setContentView overload clears the toolbar and calls setupToolbar, which
 * sets titleView and subtitleView; setTitle and setSubtitle then prefer those views over the
 * action bar. setTheme records themeResId, which setHomeUpEnabled reads.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.crashlytics.CrashlyticsBreadcrumbs;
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
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.NetworkManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.InsetsHelper;

import org.dortefen.lcmbible.R;
import org.slf4j.LoggerFactory;

import unnamed.ActivityRunnable;

public class BaseActivity extends LanguageAwareActivity
{
    public static final int NONE = 0;

    /**
     * Delay in milliseconds before the runnable posted from onConfigurationChanged runs.
     */
    private static final int HANDLER_DELAY = 100;

    /**
     * Set by setupToolbar only when the toolbar contains the custom subtitle and title views;
     * while null, subtitle and title go to the action bar or the activity.
     */
    public TextView subtitleView;
    public TextView titleView;

    /**
     * Subclasses may set this; when null or empty, onResume records the class's simple name as the
     * screen instead.
     */
    public String screenName;
    public Toolbar toolbar;
    /**
     * Stays -1 until setTheme is called, so it matches no style resource.
     */
    public int themeResId = -1;

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Status bar icon contrast is recomputed against the app bar colour whenever the
        // configuration changes.
        InsetsHelper.setLightStatusBarIcons(getWindow(), getColor(R.color.app_bar_color));

        final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.postDelayed(new ActivityRunnable(this, (byte) 0), HANDLER_DELAY);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // If this calls finish, the rest of onCreate and any subclass onCreate still run, so code
        // there that needs a manager has to check for it itself.
        checkManagers();

        super.onCreate(savedInstanceState);

        // The window title feature is switched off through the AppCompat delegate; the screen's
        // title is shown by the action bar or the toolbar's title view instead.
        if (!getDelegate().hasWindowFeature(Window.FEATURE_NO_TITLE))
        {
            getDelegate().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up is routed through the back dispatcher, so registered back callbacks, such as the
            // fragment pop in BaseFragmentActivity, handle it before the activity itself does.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        else
        {
            // Defer to parent activity
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AnalyticsTracker.getInstance().updateLanguage();
    }

    @Override
    public final void onRestart()
    {
        checkManagers();

        super.onRestart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final Window window = getWindow();
        final View decorView = window.getDecorView();
        decorView.post(new ActivityRunnable(this, (byte) 1));

        // Keep-screen-on follows the user setting on each resume, so a change made on another
        // screen takes effect when returning here.
        if (UserSettings.getBoolean("disableAutoScreenLock"))
        {
            if (getWindow() != null)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        else
        {
            if (getWindow() != null)
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        if (screenName != null && !screenName.isEmpty())
        {
            AnalyticsTracker.getInstance().updateLanguage();
        }
        else
        {
            AnalyticsTracker.getInstance().updateLanguage();
        }

        // AboutActivity, for example, is recorded as "About", while a subclass that leaves
        // screenName null is recorded under its simple class name.
        final String screen = screenName != null && !screenName.isEmpty() ? screenName :
                this.getClass().getSimpleName();
        CrashlyticsBreadcrumbs.recordBreadcrumb("screen: " + screen);
        CrashlyticsBreadcrumbs.setKey("current_screen", screen);
    }

    @Override
    public void onStart()
    {
        checkManagers();

        super.onStart();
    }

    public final void checkManagers()
    {
        // Ensure managers are still initialized
        boolean managersExist = true;
        // The result is false if any listed manager is missing; the AND keeps evaluating after the
        // first miss but cannot become true again.
        managersExist &= Managers.get(NetworkManager.class) != null;
        managersExist &= Managers.get(StorageManager.class) != null;
        managersExist &= Managers.get(BillingManager.class) != null;
        managersExist &= Managers.get(Library.class) != null;
        managersExist &= Managers.get(UserContentManager.class) != null;
        managersExist &= Managers.get(HistoryManager.class) != null;
        managersExist &= Managers.get(LoginManager.class) != null;
        managersExist &= Managers.get(SyncManager.class) != null;
        managersExist &= Managers.get(TrackerManager.class) != null;
        managersExist &= Managers.get(AppCatalog.class) != null;
        managersExist &= Managers.get(BibleExtensionManager.class) != null;
        // The ResourceManager is only required when the on-demand catalog is used.
        managersExist &=
                AppSettings.Companion.getBoolean("useOnDemandCatalog") ? Managers.get(ResourceManager.class) != null : true;
        managersExist &= Managers.get(SermonsManager.class) != null;
        managersExist &= Managers.get(CastManager.class) != null;

        // Even when every lookup succeeds, the activity is treated as not ready until Managers
        // reports that all of them are initialized.
        if (!managersExist || !Managers.allInitialized())
        {
            // Only the root of the task restarts the app; any other activity just finishes.
            if (isTaskRoot())
            {
                LoggerFactory.getLogger(BaseActivity.class).info("Managers not initialized. Restarting.");

                final Intent intent = new Intent(this, InitActivity.class);
                startActivity(intent);
            }

            finish();
        }
    }

    public void setHomeUpEnabled(final boolean value)
    {
        // Does nothing while no action bar is installed, so it only works after setContentView has
        // bound a toolbar.
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(value);

            // On tablets with the popup theme the up arrow is replaced by a close icon; this
            // relies on themeResId having been recorded by setTheme.
            if (toolbar != null && themeResId == R.style.AppTheme_Popup && DeviceUtils.isTablet())
            {
                toolbar.setNavigationIcon(R.drawable.ic_clear_24dp);
            }
        }
    }

    @Override
    public void setContentView(final int layoutResID)
    {
        super.setContentView(layoutResID);
        // Clearing the field forces setupToolbar to look the toolbar up in the new content instead
        // of keeping one from a previous layout.
        toolbar = null;
        setupToolbar();
    }

    @Override
    public void setContentView(final View view)
    {
        super.setContentView(view);
        toolbar = null;
        setupToolbar();
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        toolbar = null;
        setupToolbar();
    }

    public final void setSubtitle(final CharSequence subtitle)
    {
        if (subtitleView != null)
        {
            subtitleView.setText(subtitle);
            // The subtitle view is hidden for null or empty text so it takes no space in the
            // toolbar.
            subtitleView.setVisibility(subtitle != null && subtitle.length() > 0 ? View.VISIBLE : View.GONE);
        }
        else
        {
            final ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
            {
                actionBar.setSubtitle(subtitle);
            }
        }
    }

    public final void setupToolbar()
    {
        // Binds the toolbar of the current content view as the action bar.
        if (toolbar == null)
        {
            // When the layout has no view with the toolbar id, nothing is bound and title calls
            // fall back to the action bar or activity.
            toolbar = findViewById(R.id.toolbar);

            if (toolbar != null)
            {
                getDelegate().setSupportActionBar(toolbar);
                titleView = toolbar.findViewById(R.id.toolbar_title);
                subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);

                if (titleView != null)
                {
                    final ActionBar actionBar = getSupportActionBar();

                    if (actionBar != null)
                    {
                        // With a custom title view present, the action bar's own title is turned
                        // off so the title is not shown twice.
                        actionBar.setDisplayShowTitleEnabled(false);
                    }

                    titleView.setVisibility(View.VISIBLE);
                }

                InsetsHelper.applyPaddingInsets(toolbar, true, false);

                InsetsHelper.setLightStatusBarIcons(getWindow(), getColor(R.color.app_bar_color));
            }
        }
    }

    @Override
    public final void setTheme(final int resId)
    {
        super.setTheme(resId);
        themeResId = resId;
    }

    @Override
    public void setTitle(final CharSequence title)
    {
        // Reaches the toolbar's title view only once setupToolbar has found it, so a title set
        // before setContentView goes to the activity instead.
        if (titleView != null)
        {
            titleView.setText(title);
        }
        else
        {
            super.setTitle(title);
        }
    }
}
