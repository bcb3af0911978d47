package com.jalrafen.audiobible.manager;

import android.os.Handler;
import android.os.Looper;

import android.content.Context;

import com.jalrafen.audiobible.login.ApplicationInfo;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.ThreadUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AllExtensionsLoadTask;
import unnamed.ProgressPoster;
import unnamed.ResultPoster;
import unnamed.ValuePoster;

/**
 * Base for managers. It sends results to callbacks on the right thread and creates the event
 * notifier lazily.
 */
public abstract class ManagerHelper<S extends EventSync, N extends EventNotifier<S>>
{
    // ============================================================================================
    // Logger
    // ============================================================================================

    public Logger logger;

    /**
     * Created lazily and named after the concrete subclass, so log lines show which manager wrote
     * them.
     */
    public Logger getLogger()
    {
        if (logger == null)
            logger = LoggerFactory.getLogger(getClass());
        return logger;
    }

    // ============================================================================================
    // Callbacks
    // ============================================================================================

    // Callback, all calls are protected!
    public interface BaseCallback
    {
    	void onError(int error, String description);
    }
    public interface Callback extends BaseCallback
    {
    	void onComplete();
    }
    public interface CallbackWithResult<T> extends BaseCallback
    {
    	// Abstract / protected!
        @SuppressWarnings("unused")
        void onSuccess(T obj);
    }
    public interface CallbackWithProgressAndResult<T> extends CallbackWithResult<T>
    {
    	// Abstract / protected!
        @SuppressWarnings("unused")
        void onStart(Object obj);
        @SuppressWarnings("unused")
        void onProgress(Object obj, float progress);
    }

    // UI Callback marker, all calls via main thread!
    public interface BaseUICallback {};
    public interface CallbackUI extends BaseUICallback, Callback {};
    public interface CallbackUIWithResult<T> extends BaseUICallback, CallbackWithResult<T> {}
    public interface CallbackUIWithProgressAndResult<T> extends BaseUICallback, CallbackWithProgressAndResult<T> {};

    public Handler handler;

    /**
     * Synchronized so that callers on different threads get the same main-looper Handler. UI
     * callbacks are posted through it.
     */
    public final synchronized Handler getHandler()
    {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper()); 

        return handler;
    }

    // ============================================================================================
    // Helpers
    // ============================================================================================

    public interface Worker { void run(); }

    /**
     * Names under which the app identifies itself to the back end.
     */
    public enum ManagerNames { Console }

    public static void execute(Runnable task, boolean synchronous)
    {
        if (synchronous)
            ThreadUtils.defaultExecutor.execute(task);
        else
            ThreadUtils.execute(task);
    }

    public static void runTask(Runnable task, boolean synchronous)
    {
        execute(task, synchronous);
    }

    public static void runInBackground(Runnable task, boolean synchronous)
    {
        execute(task, synchronous);
    }

    /**
     * Delivers the application info of the named application: the privacy and terms page is the
     * organization's "policyUrl" setting (OrganizationSettings' ORG_SETTINGS, "" meaning unset).
     */
    public static void getPrivacyInfo(Context context, CallbackWithResult<ApplicationInfo> callback, String appName)
    {
        execute(() -> {
            ApplicationInfo info = new ApplicationInfo();
            info.appId = appName;
            info.name = appName;
            String policyUrl = context.getSharedPreferences("ORG_SETTINGS", Context.MODE_PRIVATE).getString("policyUrl", null);
            info.termsUrl = policyUrl == null || policyUrl.isEmpty() ? null : policyUrl;
            if (callback instanceof BaseUICallback)
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(info));
            else
                callback.onSuccess(info);
        }, false);
    }

    /**
     * When synchronous is true the task goes to ThreadUtils.defaultExecutor; otherwise it is
     * handed to ThreadUtils.execute.
     */
    public static void runWorker(Worker worker, boolean synchronous)
    {
        if (synchronous)
        {
            AllExtensionsLoadTask task = new AllExtensionsLoadTask(worker, (byte) 22);
            ThreadUtils.defaultExecutor.execute(task);
        }
        else
        {
            ThreadUtils.execute(new AllExtensionsLoadTask(worker, (byte) 22));
        }
    }

    // ============================================================================================
    // Notifier
    // ============================================================================================

    public N notifier;

    public abstract N createNotifier();

    /**
     * If createNotifier throws, the error is printed and null is returned. Because notifier stays
     * null, the next call tries again.
     */
    public final N getNotifier()
    {
        // Create if needed!
        if (notifier == null)
        {
            try
            {
                notifier = createNotifier();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return notifier;
    }

    public void addSync(S sync)
    {
        getNotifier().addSync(sync);
    }

    public void removeSync(S sync)
    {
        getNotifier().removeSync(sync);
    }

    public void addEventSync(S sync)
    {
        getNotifier().addSync(sync);
    }

    public void removeEventSync(S sync)
    {
        getNotifier().removeSync(sync);
    }

    // ============================================================================================
    // Callback handling, these are always protected, so we can switch to UI thread when needed
    // ============================================================================================

    final public void handleCallback(Callback val)
    {
        if (val != null)
        {
            // - here we need to check if callback was made through the UI interface, if so, handle it on the UI thread
            if (val instanceof BaseUICallback)
            {
                getHandler().post(new ResultPoster(this, val, (byte) 26));
            }
            else
            {
                try
                {
                    val.onComplete();
                }
                catch (Exception e)
                {
                    getLogger().error("handleCallback", e);
                }
            }
        }
    }
    public void postError(BaseCallback val, int error, String description)
    {
        handleCallbackError(val, error, description);
    }

    public void notifyError(BaseCallback val, int error, String description)
    {
        handleCallbackError(val, error, description);
    }

    /**
     * Callbacks of every kind can receive errors. The message is built before dispatch, so both
     * paths deliver the same text.
     */
    final public void handleCallbackError(BaseCallback val, int error, String description)
    {
        if (val != null)
        {
            description = LoginManagerHelper.buildErrorMessage(error, description);
            // - here we need to check if callback was made through the UI interface, if so, handle it on the UI thread
            if (val instanceof BaseUICallback)
            {
                // All callbacks can have errors!
                getHandler().post(new ErrorPoster(this, val, error, description));
            }
            else
            {
                try
                {
                    val.onError(error, description);
                }
                catch (Exception e)
                {
                    getLogger().error("handleCallbackError", e);
                }
            }
        }
    }
    /**
     * Progress goes through the same thread rules: UI callbacks are posted to the main thread, all
     * others run inline.
     */
    final public void handleCallbackWithProgress(CallbackWithProgressAndResult val, Object obj, float progress)
    {
        if (val != null)
        {
            // - here we need to check if callback was made through the UI interface, if so, handle it on the UI thread
            if (val instanceof BaseUICallback)
            {
                getHandler().post(new ProgressPoster(this, val, obj, progress));
            }
            else
            {
                try
                {
                    val.onProgress(obj, progress);
                }
                catch (Exception e)
                {
                    getLogger().error("handleCallbackWithProgress", e);
                }
            }
        }
    }
    /**
     * The start event is posted to the main thread for UI callbacks and run inline for all others.
     */
    final public void handleCallbackProgressStart(CallbackWithProgressAndResult val, Object obj)
    {
        if (val != null)
        {
            // - here we need to check if callback was made through the UI interface, if so, handle it on the UI thread
            if (val instanceof BaseUICallback)
            {
                getHandler().post(new ValuePoster(this, val, obj, (byte) 9));
            }
            else
            {
                try
                {
                    val.onStart(obj);
                }
                catch (Exception e)
                {
                    getLogger().error("handleCallbackProgressStart", e);
                }
            }
        }
    }
    /**
     * The result is passed through unchecked, so obj must match the callback's type argument.
     */
    final public void handleCallbackWithResult(CallbackWithResult val, Object obj)
    {
        if (val != null)
        {
            // - here we need to check if callback was made through the UI interface, if so, handle it on the UI thread
            if (val instanceof BaseUICallback)
            {
                getHandler().post(new ValuePoster(this, val, obj, (byte) 10));
            }
            else
            {
                try
                {
                    //noinspection unchecked
                    val.onSuccess(obj);
                }
                catch (Exception e)
                {
                    getLogger().error("handleCallbackWithResult", e);
                }
            }
        }
    }
}
