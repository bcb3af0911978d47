/*
 * Base for a push message provider. A concrete subclass is created by class name through
 * reflection, initialized with the application context, and reports its lifecycle, token and
 * message events to a single MessageProviderEvents listener. Static helpers turn a message payload
 * into a system notification whose tap opens InitActivity with the payload attached.
 * getNotificationData later pulls that payload back out of the launching intent. The context and
 * _instance are static, so all providers in the process share them.
 */
package com.jalrafen.audiobible.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.IntentCompat;

import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.app.BibleApplication;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FSMessageProvider
{
    /**
     * One logger for the class and all subclasses; the instance field points at the same object.
     */
    private static final Logger _logger = LoggerFactory.getLogger(FSMessageProvider.class);
    protected final Logger logger = _logger;
    public static Logger getLogger()
    {
        return _logger;
    }
    public static class MessageProviderException extends Exception
    {
        public MessageProviderException(String error, Throwable cause)
        {
            super(error, cause);
        }
    }
    /**
     * Needs the fully qualified name of a subclass with a no-argument constructor. An unknown
     * class, a missing constructor, a throwing constructor or a class that is not an
     * FSMessageProvider is logged and rethrown wrapped in MessageProviderException.
     */
    public static FSMessageProvider createProvider(String className)
            throws MessageProviderException
    {
        FSMessageProvider result = null;
        try
        {
            Class clazz = Class.forName(className);
            @SuppressWarnings("unchecked")
            Constructor<?> ctor = clazz.getDeclaredConstructor();
            result = (FSMessageProvider) ctor.newInstance();
        }
        catch (Exception e)
        {
            getLogger().error("createProvider: " + e.getLocalizedMessage());
            throw new MessageProviderException("Error creating message provider", e);
        }
        return result;
    }

    /**
     * Read by getProvider; nothing in this class writes it, so it stays null until something else
     * assigns it.
     */
    protected static FSMessageProvider _instance;
    private static Context _context = null;

    /**
     * Stores the application context and runs the provider specific initialization.
     */
    public boolean initialize(Context context)
    {
        // Keeps the application context rather than the passed one, so the static field does not
        // hold an Activity. The write lands in the field shared by every provider.
        this._context = context.getApplicationContext();

        return _initialize();
    }

    public abstract boolean _initialize();

    public abstract void applicationEnteredForeground();
    public abstract void applicationEnteredBackground();
    public abstract void onMessage(Map<String, String> payload);
    public abstract void OnTokenUpdated(String token);
    public abstract void OnRegistrationError(String error);
    public abstract void shutdown();
    public static Context getContext()
    {
        return _context;
    }

    public static FSMessageProvider getProvider()
    {
        return _instance;
    }

    public abstract String getToken();

    /**
     * Only one listener is held; setting another replaces it, and the notify methods do nothing
     * while it is null.
     */
    private MessageProviderEvents _eventSync;
    public void setEventSync(MessageProviderEvents eventSync)
    {
        this._eventSync = eventSync;
    }

    public void notifyProviderError(String error)
    {
        if (_eventSync != null)
        {
            _eventSync.onError(error);
        }
    }

    public void notifyProviderInitialized()
    {
        if (_eventSync != null)
        {
            _eventSync.onInitialized();
        }
    }

    /**
     * The payload is not forwarded; the listener only learns that a message arrived.
     */
    public void notifyProviderMessageReceived(Map<String,String> payload)
    {
        if (_eventSync != null)
        {
            _eventSync.onMessageReceived();
        }
    }

    public void notifyProviderDeviceTokenRefreshed(String error, boolean isTokenActive)
    {
        if (_eventSync != null)
        {
            _eventSync.onTokenRefreshed(error,isTokenActive);
        }
    }

    /**
     * Returns null for a null action or any other action. For REMOTE_MESSAGE_OPEN_ACTIVITY it
     * copies every extra as a string, giving an empty map when there are none. For
     * remoteNotification it reads back the HashMap that sendNotification stored, or returns null
     * when that extra is missing or unreadable.
     */
    public static HashMap<String, String> getNotificationData(Intent intent)
    {
        String action = intent.getAction();
        if ((action != null) &&
                (action.equalsIgnoreCase(REMOTE_MESSAGE_OPEN_ACTIVITY) ||
                 action.equalsIgnoreCase(REMOTE_NOTIFICATION_INTENT_ACTION)))
        {
            HashMap<String, String> result = null;
            if (action.equalsIgnoreCase(REMOTE_MESSAGE_OPEN_ACTIVITY))
            {
                result = new HashMap<>();
                getLogger().info("Remote notification received from activity intent filter.");
                BaseBundle extras = intent.getExtras();
                if (extras != null)
                {
                    for (String key: extras.keySet())
                    {
                        // Bundle.getString yields null for a value that is not a String, so such
                        // keys map to null.
                        result.put(key, extras.getString(key));
                    }
                }
            }
            else if (action.equalsIgnoreCase(REMOTE_NOTIFICATION_INTENT_ACTION))
            {
                try
                {
                    getLogger().info("Remote notification received");
                    result = (HashMap<String, String>) IntentCompat.getSerializableExtra(intent, REMOTE_NOTIFICATION_INTENT_EXTRAS_KEY, HashMap.class);
                }
                catch (Exception e)
                {
                    // No usable notification data, result stays null
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Uses the same action test as getNotificationData, so it is true for exactly the intents that
     * method tries to read.
     */
    public static boolean isRemoteNotification(Intent intent)
    {
        boolean result = false;
        String action = intent.getAction();
        if ((action != null) &&
                (action.equalsIgnoreCase(REMOTE_MESSAGE_OPEN_ACTIVITY) ||
                 action.equalsIgnoreCase(REMOTE_NOTIFICATION_INTENT_ACTION)))
        {
            result = true;
            getLogger().info("isRemoteNotification = true");
        }
        return result;
    }

    /**
     * Both the channel creation and the notification builder use this ID, so they name the same
     * channel.
     */
    private static final String CHANNEL_ID = "notifications_channel";
    public static final String REMOTE_MESSAGE_OPEN_ACTIVITY = "REMOTE_MESSAGE_OPEN_ACTIVITY";
    public static final String REMOTE_NOTIFICATION_INTENT_ACTION = "remoteNotification";
    public static final String REMOTE_NOTIFICATION_INTENT_EXTRAS_KEY = "notificationData";

    /**
     * Shows the payload's title, body, icon and sound, and returns early when the user has turned
     * notifications off. Other keys are not shown but travel with the tap intent, so the opened
     * activity receives the whole map.
     */
    public static void sendNotification(Context ctx, HashMap<String, String> data)
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        if (!notificationManager.areNotificationsEnabled())
        {
            getLogger().debug("Notifications not enabled, bypassing send");
            return;
        }
        NotificationManager systemNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (systemNotificationManager != null)
        {
            CharSequence channelName = "Notifications";
            String channelDescription = "Application Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            mChannel.setDescription(channelDescription);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Creating a channel whose ID already exists is allowed, so this runs on every send.
            // Android keeps the importance already set for an existing channel.
            systemNotificationManager.createNotificationChannel(mChannel);
        }
        String title = data.get("title");
        String body = data.get("body");
        String icon = data.get("icon");
        String sound = data.get("sound");
        getLogger().debug("Message Notification title: " + title);
        getLogger().debug("Message Notification body: " + body);
        getLogger().debug("Message Notification icon: " + icon);
        getLogger().debug("Message Notification sound: " + sound);

        Resources r = ctx.getResources();
        String pkg = BibleApplication.getInstance().getPackageName();
        String rs = pkg + ":drawable/" + icon;
        // Looks up the drawable named by "icon" in this app's package; for example, "bell" becomes
        // the package name plus ":drawable/bell". An unknown or absent name yields 0, and the
        // launcher icon is used instead.
        int iconId = r.getIdentifier(rs,null,null);
        if (iconId == 0)
        {
            iconId = R.mipmap.ic_launcher;
        }
        Intent intent = new Intent(ctx, InitActivity.class);
        // If InitActivity is already in the task, the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(REMOTE_NOTIFICATION_INTENT_ACTION);
        intent.putExtra(REMOTE_NOTIFICATION_INTENT_EXTRAS_KEY, data);
        // A fixed request code of 0 and the same intent make every notification resolve to one
        // PendingIntent. UPDATE_CURRENT swaps in the newest data extras, ONE_SHOT lets it fire
        // only once, and IMMUTABLE is required on recent Android versions.
        int flag = PendingIntent.FLAG_ONE_SHOT |
                PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(ctx, 0 /* Request code */,
                intent, flag);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if ((sound != null) && !sound.isEmpty())
        {
            try {
                // If parsing throws, the default notification sound chosen above is kept.
                soundUri = Uri.parse("android.resource://" + pkg + "/raw/" + sound);
            }
            catch (Exception e)
            {
                getLogger().error("Error creating sound link: " + sound, e);
            }
        }

        Bitmap largeIcon = drawableToBitmap(ctx.getDrawable(R.mipmap.ic_launcher));
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(ctx, CHANNEL_ID)
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(iconId)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setLights(Color.BLUE, 1, 1)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setContentIntent(pending);

        NotificationManager notificationManager2 =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the ID is fixed, a new message replaces any such notification still showing
        // instead of adding another.
        notificationManager2.notify(1492, notificationBuilder.build());
    }

    /**
     * Returns null for null input, and returns the drawable's own bitmap for a BitmapDrawable
     * without copying it. Other drawables, such as vector or adaptive icons, are drawn into a new
     * ARGB_8888 bitmap of their intrinsic size.
     */
    public static Bitmap drawableToBitmap (Drawable drawable)
    {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return  ((BitmapDrawable) drawable).getBitmap();
        }

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Drawables without an intrinsic size, such as a plain color, report -1 and are drawn into
        // a 1 by 1 bitmap, because createBitmap rejects sizes of zero or below.
        intrinsicWidth = (intrinsicWidth <= 0) ? 1 : intrinsicWidth;
        intrinsicHeight = (intrinsicHeight <= 0) ? 1 : intrinsicHeight;
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static abstract class MessageProviderEvents
    {
        public abstract void onInitialized();
        public abstract void onMessageReceived();
        public abstract void onError(String message);
        public abstract void onTokenRefreshed(String token, boolean isTokenActive);
    }
}
