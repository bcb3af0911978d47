/*
 * Plays one audio source at a time through a single MediaPlayer and mirrors its state into a media
 * session, a foreground notification and a static event notifier. Clients bind through
 * AudioServiceBinder and call loadSource() to reset the player and prepare a bundled asset or a
 * device file. They then call startPlayback() to gain audio focus, start the player, post the
 * notification and go foreground. Media keys from the session, the notification buttons and
 * MediaButtonReceiver all go to handleMediaKey(), which acts directly when autoPlay is set and
 * otherwise turns the key into a named event. Each state change reaches the syncs on eventNotifier
 * through dispatchEvent(), and a main-thread task logs analytics each minute while playing.
 */
package com.jalrafen.audiobible.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.IntentCompat;

import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.LanguageUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AudioFocusListener;
import unnamed.PlaybackEvent;

/**
 * Service that plays audio files, keeps a media session and shows the playback notification.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaButtonReceiver.MediaKeyPressedListener {

    /**
     * The same id is used for startForeground(), notify() and cancel(), so each call replaces or
     * removes one single notification.
     */
    private static final int NOTIFY_ID = 20020508;
    /**
     * Channel id shared by ensureNotificationChannel() and both notification builders; the channel
     * is created before any notification is built on it.
     */
    private static final String CHANNEL_ID = "media_playback_channel";
    public final Logger log = LoggerFactory.getLogger(AudioService.class);
    public AudioServiceBinder binder;
    public MediaPlayer mediaPlayer;
    public MediaSessionCompat mediaSession;
    /**
     * extras, category and label form the analytics context; they are written and read inside
     * synchronized(this) because both the analytics task and handleMediaKey() read them.
     */
    public Bundle extras;
    public String category;
    public String label;
    public String title;
    public AudioTelephonyHelper telephonyHelper;
    public Handler handler;
    public Runnable analyticsTask;
    /**
     * The source fields start as empty strings and are reset to empty, not null, after a failed
     * load and by AudioServiceHelper.unload(); the helper calls equalsIgnoreCase on sourceId
     * directly.
     */
    public String sourceId = "";
    public String sourceUrl = "";
    public String artist = "";
    public String filePath = "";
    /**
     * When true, the pause, play and stop keys are carried out by this service; when false they
     * are only announced as events for clients to act on.
     */
    public boolean autoPlay;
    public boolean pendingResume;
    public boolean stopRequested;
    /**
     * Remembered rate that every startPlayback() applies again; it starts at normal speed.
     */
    public AudioServicePlaybackRate playbackRate = new AudioServicePlaybackRate("1x", 1f);
    public AudioManager audioManager;
    public AudioFocusRequest audioFocusRequest;
    /**
     * Set as the focus-change listener of the focus request that startPlayback() builds.
     */
    public final AudioFocusListener audioFocusListener = new AudioFocusListener(this, (byte) 1);
    /**
     * Set true by startPlayback() and false only in onDestroy(); the analytics task logs only
     * while this is true and the player is playing.
     */
    public boolean serviceActive = false;
    /** Id of the resource last started through play(); read by the now-playing screen. */
    public String nowPlayingResourceId;
    /**
     * Static, so it is shared by every service instance and every AudioServiceHelper, and it
     * exists before any service is created, letting helpers register before binding completes.
     */
    public static final AudioServiceEventNotifier eventNotifier = new AudioServiceEventNotifier();

    public static class AudioServiceEventNotifier extends EventNotifier<AudioServiceEventSync> {
    }

    static public abstract class AudioServiceEventSync extends EventSync {

        /**
         * Does nothing by default; AudioServiceHelper's sync overrides it to forward events to its
         * listener.
         */
        public void onEvent(String eventType, String sourceId, int position, String title, String sourceUrl, String artist) {

        }
    }

    // Creates the playback notification channel if it does not exist yet; safe to call repeatedly.
    public final void ensureNotificationChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // An existing channel is left as it is, so the name, importance and visibility set
            // below apply only the first time.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                // Low importance keeps the playback notification silent.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Media playback", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Media playback controls");
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(channel);
            }
        }
    }

    // Build a PendingIntent for MediaButtonReceiver with the proper flags.
    public final PendingIntent createMediaButtonIntent(int keyCode, int requestCode) {
        // The intent names MediaButtonReceiver explicitly and carries only a key-down event for
        // the given key.
        Intent mediaButtonIntent = new Intent(this, MediaButtonReceiver.class);
        mediaButtonIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        // Distinct request codes are needed: PendingIntents that differ only in extras count as
        // equal, so with FLAG_UPDATE_CURRENT a shared code would overwrite the key code of the
        // other buttons. The notification uses 100, 120, 130, 140 and 150.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(AudioService.this, requestCode, mediaButtonIntent, flags);
    }

    public class MediaSessionCallback extends MediaSessionCompat.Callback {
        // Forwards the media session's actions to handleMediaKey() as key codes.

        @Override
        public final void onFastForward() {
            handleMediaKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        }

        @Override
        public final boolean onMediaButtonEvent(Intent intent) {
            // Only key-down events are handled, so a press delivered as down and up triggers one
            // action; up events and intents without a key event return false and are left
            // unhandled.
            KeyEvent keyEvent = IntentCompat.getParcelableExtra(intent, android.content.Intent.EXTRA_KEY_EVENT, KeyEvent.class);
            if (keyEvent != null) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    AudioService.this.handleMediaKey(keyEvent.getKeyCode());
                    return true;
                }
            }
            return false;
        }

        @Override
        public final void onPause() {
            handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }

        @Override
        public final void onPlay() {
            handleMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        }

        @Override
        public final void onRewind() {
            handleMediaKey(KeyEvent.KEYCODE_MEDIA_REWIND);
        }

        @Override
        public final void onSkipToNext() {
            handleMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        }

        @Override
        public final void onSkipToPrevious() {
            handleMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }

        @Override
        public final void onStop() {
            handleMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        }
    }

    /**
     * Local binder: clients in the same process cast the IBinder back to this type to reach the
     * service object directly.
     */
    public static class AudioServiceBinder extends Binder {
        public final AudioService service;

        public AudioServiceBinder(AudioService service) {
            this.service = service;
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // binder is created in onCreate(), which runs before any onBind().
        return this.binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Runs once all clients have unbound and releases the media session created in onCreate().
        this.mediaSession.release();
        return super.onUnbind(intent);
    }

    @Override
    public final void onCreate() {
        this.binder = new AudioServiceBinder(this);
        // One MediaPlayer serves the whole service lifetime; loadSource() resets and reuses it,
        // and onDestroy() releases it.
        this.mediaPlayer = new MediaPlayer();
        // Handler on the main looper, so the analytics task runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());

        ComponentName receiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());

        // The session routes media buttons to MediaButtonReceiver; its broadcast uses request code
        // 9876, apart from the codes the notification buttons use.
        this.mediaSession = new MediaSessionCompat(this, "audioService", receiver,
                PendingIntent.getBroadcast(this, 9876,
                        new Intent(Intent.ACTION_MEDIA_BUTTON),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Session actions arrive at MediaSessionCallback, which converts them into key codes for
        // handleMediaKey().
        this.mediaSession.setCallback(new MediaSessionCallback(), null);

        PendingIntent mediaButtonIntent;
        // Tapping the session opens the TV activity on televisions and the main activity
        // elsewhere.
        if (DeviceUtils.isTelevision()) {
            mediaButtonIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, TvMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            mediaButtonIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        this.mediaSession.setSessionActivity(mediaButtonIntent);

        // Static reference through which MediaButtonReceiver reaches this instance; onDestroy()
        // clears it only if it still points here, so a newer instance keeps its own.
        MediaButtonReceiver._audioService = this;

        // Registered here, registered again by each startPlayback(), and unregistered by
        // stopPlayback() and onDestroy().
        this.telephonyHelper = new AudioTelephonyHelper(this);
        this.telephonyHelper.register();
    }

    @Override
    public final void onDestroy() {
        this.telephonyHelper.unregister();

        if (MediaButtonReceiver._audioService == this) {
            MediaButtonReceiver._audioService = null;
        }

        // Teardown repeats the steps of stopPlayback(): leave the foreground, remove the
        // notification and give up audio focus. Then the player is released, after which
        // isPlaying() and getCurrentPosition() throw IllegalStateException, which
        // isPlayerPlaying() and dispatchEvent() catch.
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_ID);
        if (audioManager != null && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
        this.mediaPlayer.release();

        // Removing the pending callback ends the analytics chain, since the task keeps running
        // only by reposting itself on each run.
        if (this.handler != null) {
            if (this.analyticsTask != null) {
                this.handler.removeCallbacks(this.analyticsTask);
            }
        }
        this.serviceActive = false;
    }

    /**
     * Returns true for the nine key codes handled below and false for any other, so callers can
     * tell whether a key was consumed. The headset hook and play/pause toggle are never carried
     * out here; they always become audioPlayToggled events for clients to resolve.
     */
    public final boolean handleMediaKey(int keyCode) {
        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                dispatchEvent("audioPlayToggled");
                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (this.autoPlay) {
                    // With autoPlay the service handles the key itself; otherwise listeners are told.
                    pausePlayback(true);
                } else {
                    dispatchEvent("audioPause");
                }
                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (this.autoPlay) {
                    // With autoPlay the service handles the key itself; otherwise listeners are told.
                    String title = this.title;
                    String category;
                    String label;
                    Bundle extras;
                    synchronized (this) {
                        category = this.category;
                    }
                    synchronized (this) {
                        label = this.label;
                    }
                    synchronized (this) {
                        extras = this.extras;
                    }
                    // Resuming passes the current position as the offset, so playback continues in
                    // place; for example, paused at 95000 ms, the play key seeks to 95000 and
                    // starts, reusing the last title and analytics context.
                    startPlayback(this.mediaPlayer.getCurrentPosition(), title, category, label, extras);
                } else {
                    dispatchEvent("audioPlay");
                }
                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                dispatchEvent("audioFF");
                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                dispatchEvent("audioRW");
                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                dispatchEvent("audioNext");
                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                dispatchEvent("audioPrevious");
                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (this.autoPlay) {
                    // With autoPlay the service handles the key itself; otherwise listeners are told.
                    stopPlayback();
                } else {
                    dispatchEvent("audioStop");
                }
                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                dispatchEvent("audioPlayToggled");
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Fired when the source plays to its end; the service only reports it and leaves the
        // choice of the next source to listeners.
        dispatchEvent("audioFinished");
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        dispatchEvent("audioLoaded");
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // filePath is the path from the last loadSource(), or empty if that load failed.
        this.log.error(String.format(Locale.US, "MediaPlayer error for %s: what=%d extra=%d",
                this.filePath, what, extra));
        dispatchEvent("audioError");

        // reset() returns the player to its idle state, so a new loadSource() is needed before
        // playing again; returning true also keeps MediaPlayer from calling onCompletion() for
        // this error.
        mediaPlayer.reset();

        // Returning true marks the error as handled.
        return true;
    }

    public final boolean isPlayerPlaying() {
        // isPlaying() throws once the MediaPlayer has been released.
        boolean result = false;
        try {
            result = this.mediaPlayer.isPlaying();
        } catch (IllegalStateException ex) {
            this.log.error("isPlaying() called on a released MediaPlayer", ex);
        }
        return result;
    }

    /**
     * Loads and prepares a source, replacing the old one. The fields are set before preparing, so
     * error events and log lines during prepare() name the new source; on any failure they are
     * cleared and the exception is rethrown to the caller.
     */
    public final void loadSource(String filePath, String sourceId, String sourceUrl, String artist, boolean autoPlay) throws IOException {

        // Pause whatever is currently loaded
        if (this.sourceUrl != null) {
            pausePlayback(true);
        }
        this.sourceId = sourceId;
        this.sourceUrl = sourceUrl;
        this.artist = artist;
        this.filePath = filePath;
        this.autoPlay = autoPlay;

        // setDataSource() is only allowed on an idle player, which reset() guarantees whatever
        // state the player was in.
        this.mediaPlayer.reset();

        long fileSize = -1;

        FileInputStream is = null;
        String effectivePath = filePath;

        try {
            // Paths with this prefix are read from the APK: removing the prefix gives the asset
            // name, e.g. /android_asset/audio/a.mp3 opens audio/a.mp3, and the descriptor's offset
            // and length pick the file out of the package.
            if (filePath.startsWith("/android_asset/")) {
                // File bundled in the app's assets
                effectivePath = filePath.replace("/android_asset/", "");
                AssetFileDescriptor afd = getAssets().openFd(effectivePath);
                try {
                    fileSize = afd.getLength();
                    this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // Plain file on the device's storage
                File file = new File(filePath);
                is = new FileInputStream(file);
                FileDescriptor fd = is.getFD();
                this.mediaPlayer.setDataSource(fd);
                fileSize = file.length();
            }

            // The stream is marked as speech played for media use.
            this.mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build());
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            // prepare() blocks until the source is ready and throws on failure, which the catch
            // below turns into cleared fields and a rethrow.
            this.mediaPlayer.prepare();
            this.log.info("Loaded " + effectivePath + ".");

        } catch (Exception ex) {
            // fileSize stays -1 when the failure came before the size was read, for example when
            // the file or asset cannot be opened.
            this.log.error(String.format(Locale.US, "Unable to play %s (size = %d)", effectivePath, fileSize), ex);

            // Forget the source that failed to load
            this.sourceId = "";
            this.sourceUrl = "";
            this.artist = "";
            this.filePath = "";
            this.autoPlay = false;
            throw ex;

        } finally {
            // The file stream is closed on both success and failure; a close error is only logged,
            // so it does not replace the load result.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    this.log.error("Error closing file stream " + effectivePath, ex);
                }
            }
        }
    }

    /**
     * Acts only while something is playing, so pausing a stopped or released player neither
     * touches the notification nor fires an event; pass false to pause without telling listeners.
     */
    public final void pausePlayback(boolean notifyListeners) {
        if (isPlayerPlaying()) {
            this.mediaPlayer.pause();
            updateNotification();
            if (notifyListeners) {
                dispatchEvent("audioPaused");
            }
        }
    }

    /**
     * Starts or refreshes playback. Audio focus is requested only when the player is not already
     * playing, and if focus is denied the method returns before anything else changes. When the
     * player is already playing, the offset is ignored and only the rate, analytics context,
     * title, notification and foreground state are updated.
     */
    public final void startPlayback(int offset, String title, String category, String label, Bundle extras) {

        // Registered on every start, matching the unregister in stopPlayback().
        this.telephonyHelper.register();

        if (!isPlayerPlaying()) {
            // The audio manager and focus request are built once and reused, so every start asks
            // for focus with the same request and listener.
            if (this.audioManager == null) {
                this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            }
            if (this.audioFocusRequest == null) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(this.audioFocusListener)
                        .build();
            }
            int result = this.audioManager.requestAudioFocus(this.audioFocusRequest);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                this.log.warn("Unable to obtain audio focus; not starting playback.");
                return;
            }
            // The seek runs before start(), so playback begins at offset milliseconds; an offset
            // of 0 plays from the start.
            this.mediaPlayer.seekTo(offset);
            this.mediaPlayer.start();
        }

        // Applied after start() because setPlaybackRate() changes the speed only while the player
        // is playing.
        setPlaybackRate(this.playbackRate);

        // The analytics context below is read by the analytics task under the same lock.
        synchronized (this) {
            this.category = category;
        }
        synchronized (this) {
            this.label = label;
        }
        synchronized (this) {
            this.extras = extras;
        }

        this.title = title;

        // Refresh the notification with the new title and state
        updateNotification();

        try {
            // An active session receives media buttons; a failure is logged and playback goes on.
            this.mediaSession.setActive(true);
        } catch (Exception ex) {
            this.log.error("Error setting media session active", ex);
        }

        this.serviceActive = true;

        // Report playback to analytics once a minute
        if (this.analyticsTask == null) {
            this.analyticsTask = new Runnable() {
                @Override
                public void run() {
                    AudioService service = AudioService.this;
                    // The task reposts itself before anything else, so it keeps running every
                    // minute even on runs that log nothing.
                    service.handler.postDelayed(this, 60 * 1000);
                    // Nothing is logged while the service is inactive or the player is paused, nor
                    // below when the category is empty.
                    if (service.serviceActive && service.isPlayerPlaying()) {
                        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                        String category;
                        synchronized (service) {
                            category = service.category;
                        }
                        String action = "playing";
                        String label;
                        synchronized (service) {
                            label = service.label;
                        }
                        Bundle extras;
                        synchronized (service) {
                            extras = service.extras;
                        }
                        FirebaseAnalytics firebaseAnalytics = tracker.firebaseAnalytics;
                        if (!TextUtils.isEmpty(category)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("action", TextUtils.isEmpty(action) ? "unknown" : action);
                            bundle.putString("label", TextUtils.isEmpty(label) ? "unknown" : label);
                            bundle.putLong("value", 1L);
                            bundle.putString("app_language", LanguageUtils.Companion.getLanguageCode(Locale.getDefault()));
                            if (BibleApplication.instance.extendSession) {
                                bundle.putLong("extend_session", 1L);
                            }
                            if (extras != null && !extras.isEmpty()) {
                                // Extras are added last, so a key in extras named action, label,
                                // value or app_language replaces the standard value.
                                bundle.putAll(extras);
                            }
                            firebaseAnalytics.setUserProperty("Language", LanguageUtils.Companion.getLanguageCode(Locale.getDefault()));
                            // Event names use underscores instead of spaces; for example, a
                            // category of Old Testament is logged as Old_Testament.
                            String eventName = category.replace(' ', '_');
                            firebaseAnalytics.logEvent(eventName, bundle);
                        }
                    }
                }
            };
            // The first run comes one minute after the first start; later starts reuse the running
            // task because analyticsTask is no longer null.
            this.handler.postDelayed(this.analyticsTask, 60 * 1000);
        }

        int foregroundServiceType;
        // The media-playback foreground type is passed from Android 11 (API R) on; older versions
        // get 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        } else {
            foregroundServiceType = 0;
        }
        // This posts the notification under NOTIFY_ID again, after updateNotification() above, and
        // keeps the service in the foreground while playing.
        ServiceCompat.startForeground(
                this,
                NOTIFY_ID,
                buildNotification(),
                foregroundServiceType
        );

        // Sent on every call, even when the player was already playing.
        dispatchEvent("audioPlaying");
    }

    /**
     * Copies the source fields and the current position into one PlaybackEvent and hands it to the
     * shared notifier; the position falls back to 0 when the player has been released.
     */
    public final void dispatchEvent(String eventType) {

        String sourceId = this.sourceId;
        String title = this.title;
        String sourceUrl = this.sourceUrl;
        String artist = this.artist;

        int position = 0;
        try {
            position = this.mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException ex) {
            this.log.error("getCurrentPosition() called on a released MediaPlayer", ex);
        }

        PlaybackEvent event = new PlaybackEvent(eventType, sourceId, position, title, sourceUrl, artist);
        AudioService.eventNotifier.notifyEvent(event);
    }

    public final void setPlaybackRate(AudioServicePlaybackRate playbackRate) {

        // The rate is stored even while paused, so the next startPlayback() applies it; for
        // example, a 1.5f rate set while paused takes effect on the next start.
        this.playbackRate = playbackRate;
        if (this.mediaPlayer.isPlaying()) {
            try {
                // The current params are copied with only the speed changed, so the other settings
                // are kept.
                this.mediaPlayer.setPlaybackParams(
                        this.mediaPlayer.getPlaybackParams().setSpeed(this.playbackRate.getRate()));

            } catch (IllegalArgumentException | IllegalStateException ex) {
                // Thrown for an unsupported speed or an uninitialized player.
                this.log.error("Failed to set playback rate", ex);
            }
        }
    }

    /**
     * Older callers' name for startPlayback(); analytics get the audio type as category and the
     * audio title as label.
     */
    public final void startPlaying(int offset, String title, String audioType, String audioId, String audioTitle) {
        startPlayback(offset, title, audioType, audioTitle, null);
    }

    /**
     * Older callers' name for startPlayback(); remembers the source as the now playing resource
     * and reports the key as analytics label.
     */
    public final void play(int offset, String title, String mediaSource, String mediaKey, String mediaCategory) {
        this.nowPlayingResourceId = mediaSource;
        startPlayback(offset, title, mediaCategory, mediaKey, null);
    }

    /**
     * Pauses rather than stops the player, so it stays prepared at its position and a later
     * startPlayback() can resume without reloading. Unlike pausePlayback(), it also drops the
     * session, foreground state, notification and focus, and it sends audioStop even when nothing
     * was playing.
     */
    public final void stopPlayback() {
        if (isPlayerPlaying()) {
            this.mediaPlayer.pause();
        }

        try {
            this.mediaSession.setActive(false);
        } catch (Exception ex) {
            this.log.error("Error setting media session in-active", ex);
        }

        // Leave the foreground state and remove the notification
        stopForeground(Service.STOP_FOREGROUND_REMOVE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_ID);
        if (this.audioManager != null && this.audioFocusRequest != null) {
            this.audioManager.abandonAudioFocusRequest(this.audioFocusRequest);
        }

        dispatchEvent("audioStop");

        // Matches the register in startPlayback().
        this.telephonyHelper.unregister();
    }

    public final void updateNotification() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // The whole notification is rebuilt, so the play or pause button and the session state
            // follow the player's current state; errors are only logged.
            notificationManager.notify(NOTIFY_ID, buildNotification());
        } catch (Exception ex) {
            this.log.error("Error updating player notification", ex);
        }
    }

    /**
     * Builds the notification and also pushes title and duration metadata into the media session,
     * plus the playback state when controls are shown. With showPlayerNotifications off, the
     * notification has no buttons and the session's playback state is left unchanged.
     */
    public final Notification buildNotification() {
        // Get the channel created; safe to call repeatedly
        ensureNotificationChannel();

        MediaSessionCompat mediaSession = this.mediaSession;

        // Update metadata
        {
            MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, this.title);
            // getDuration() gives milliseconds, which the duration key expects.
            metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, this.mediaPlayer.getDuration());
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getString(R.string.app_name_full));
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, this.title);
            mediaSession.setMetadata(metaDataBuilder.build());
        }

        // Create intent and pending intent for open button
        Intent openIntent;
        PendingIntent openPI;
        // Tapping the notification opens the TV or main activity, matching the session activity
        // chosen in onCreate().
        if (DeviceUtils.isTelevision()) {
            openIntent = new Intent(getApplicationContext(), TvMainActivity.class);
            openPI =
                    PendingIntent.getActivity(
                            getApplicationContext(),
                            11110,
                            openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            openIntent = new Intent(getApplicationContext(), MainActivity.class);
            openPI =
                    PendingIntent.getActivity(
                            getApplicationContext(),
                            11110,
                            openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Notification notification;
        if (UserSettings.getBoolean("showPlayerNotifications")) {
            // The array of buttons to be appended to the bottom of the notification
            NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
            NotificationCompat.Action action;
            // Actions go straight into the builder's action list; their order (previous, play or
            // pause, next) gives the indexes 0, 1 and 2 used for the compact view below.
            ArrayList<NotificationCompat.Action> actions = notificationCompatBuilder.mActions;

            // Create playback state builder
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            stateBuilder.setActions(
                    PlaybackStateCompat.ACTION_STOP |
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT);

            // Previous button
            action =
                    new NotificationCompat.Action(
                            R.drawable.media_previous_indigo_36dp,
                            getString(R.string.previous_track),
                            createMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 100));
            actions.add(action);

            // Pause/Play toggle
            if (mediaPlayer.isPlaying()) {
                // Shows pause while playing and play otherwise, with the matching session state;
                // the position is reported as unknown at normal speed.
                action =
                        new NotificationCompat.Action(
                                R.drawable.media_pause_indigo_36dp,
                                getString(R.string.pause_track),
                                createMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PAUSE, 130));
                stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f, SystemClock.elapsedRealtime());
            } else {
                action =
                        new NotificationCompat.Action(
                                R.drawable.media_play_indigo_36dp,
                                getString(R.string.play_track),
                                createMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PLAY, 140));
                stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f, SystemClock.elapsedRealtime());
            }
            actions.add(action);

            // Next button
            action =
                    new NotificationCompat.Action(
                            R.drawable.media_next_indigo_36dp,
                            getString(R.string.next_track),
                            createMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_NEXT, 120));
            actions.add(action);

            notificationCompatBuilder.setLargeIcon(FSMessageProvider.drawableToBitmap(getApplicationContext()
                    .getDrawable(R.mipmap.ic_launcher)));
            notificationCompatBuilder.setSmallIcon(R.drawable.media_play_indigo_36dp);
            notificationCompatBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationCompatBuilder.setContentTitle(getString(R.string.app_name_full));
            notificationCompatBuilder.setContentText(this.title);
            notificationCompatBuilder.setContentIntent(openPI);
            mediaSession.setPlaybackState(stateBuilder.build());
            // Swiping the notification away sends the stop key, which stops playback when autoPlay
            // is set and otherwise becomes an audioStop event.
            notificationCompatBuilder.setDeleteIntent(createMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_STOP, 150));

            androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
            style.setMediaSession(mediaSession.getSessionToken());
            style.setShowActionsInCompactView(0, 1, 2);
            createMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_STOP, 160);
            notificationCompatBuilder.setStyle(style);
            notification = notificationCompatBuilder.build();
        } else {
            // Plain notification without playback controls
            Bitmap largeIcon = FSMessageProvider.drawableToBitmap(getApplicationContext()
                    .getDrawable(R.mipmap.ic_launcher));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
            builder.setLargeIcon(largeIcon);
            builder.setSmallIcon(R.drawable.media_play_indigo_36dp);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setContentTitle(getString(R.string.app_name_full));
            builder.setContentText(this.title);
            builder.setContentIntent(openPI);

            androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
            style.setMediaSession(mediaSession.getSessionToken());
            builder.setStyle(style);
            notification = builder.build();
        }
        return notification;
    }
}
