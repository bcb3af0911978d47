/*
 * Casts a MediaItem to a Google Cast receiver and relays the receiver's playback state back
 * through MediaCastCallbacks. initialize posts runInitialize to the main thread, which obtains the
 * shared CastContext and registers the session listener; before that, media calls only store state
 * or return defaults. setMedia records the item, start time, placeholder image and callbacks. It
 * then resolves HTTP redirects on a background thread and loads the final URL on the main thread,
 * where a request counter drops loads that have gone stale. The recorded media is replayed when a
 * session starts or resumes, and play, pause, seek, stop, duration and position act only after a
 * load has succeeded.
 */
package com.jalrafen.audiobible.cast;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.slf4j.LoggerFactory;

public class CastManager implements IManager
{
    private final Context _context;
    /**
     * Created on first use by checkMediaRouter, so it stays null until isCasting or startCasting
     * runs.
     */
    private MediaRouter _mediaRouter;

    /**
     * The route callbacks have empty bodies, so a change of route is seen only when isCasting
     * reads the selected route.
     */
    private final MediaRouter.Callback _mediaRouterCallback = new MediaRouter.Callback()
    {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo selectedRoute, int reason)
        {
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo selectedRoute, int reason)
        {
        }
    };


    // region Track current media.

    private MediaItem _media;
    /**
     * Start position passed to the load request; it is replayed unchanged on session start or
     * resume and set to 0 by stopMedia.
     */
    private long _mediaStartTime;
    /**
     * Shown as the receiver's artwork only when non-empty.
     */
    private String _mediaPlaceholderUrl;
    /**
     * Set by setMedia and cleared by stopMedia. Once it is null, both the status callback and
     * pending load results stop reporting.
     */
    private MediaCastCallbacks _mediaCallbacks;
    /**
     * Read when the load request is built, so setMediaIsLive must come before setMedia for that
     * load to be sent as a live stream.
     */
    private boolean _isMediaLive;
    /**
     * Changed by every setMedia and stopMedia call; a resolved load runs only if it still matches.
     */
    private int _mediaRequestId;

    // endregion Track current media.

    public CastManager(Context context)
    {
        // Only the context is kept; no Cast or router work happens until initialize, isCasting or
        // startCasting is called.
        _context = context;
    }

    // region Cast Framework Session Management


    private CastContext _castContext;

    /**
     * Only the started and resumed events act. Each reloads the media last passed to setMedia, so
     * an item chosen before a device connects, or before a reconnect, plays on the receiver
     * without the caller asking again.
     */
    private final SessionManagerListener<Session> _sessionManagerLister = new SessionManagerListener<Session>()
    {
        @Override
        public void onSessionEnded(@NonNull Session session, int error)
        {
        }

        @Override
        public void onSessionEnding(@NonNull Session session)
        {
        }

        @Override
        public void onSessionResumeFailed(@NonNull Session session, int error)
        {

        }

        @Override
        public void onSessionResumed(@NonNull Session session, boolean wasSuspended)
        {
            if (_media != null)
            {
                // Goes through setMedia again, which raises the request counter and resolves
                // redirects anew for the new session.
                setMedia(_media, _mediaStartTime, _mediaPlaceholderUrl, _mediaCallbacks);
            }
        }

        @Override
        public void onSessionResuming(Session session, String sessionId)
        {
        }

        @Override
        public void onSessionStartFailed(@NonNull Session session, int error)
        {
        }

        @Override
        public void onSessionStarted(@NonNull Session session, final String sessionId)
        {
            if (_media != null)
            {
                setMedia(_media, _mediaStartTime, _mediaPlaceholderUrl, _mediaCallbacks);
            }
        }

        @Override
        public void onSessionStarting(@NonNull Session session)
        {
        }

        @Override
        public void onSessionSuspended(@NonNull Session session, int reason)
        {
        }
    };

    /**
     * Follows HTTP redirects by hand and returns the final URL. It blocks on the network, so
     * setMedia calls it from a worker thread. Example: A answers 302 with Location "/b"; "/b" is
     * resolved against A's host; that URL answers 200, so it is returned. The loop stops at a
     * non-redirect status or at a missing Location. After five redirect responses in a row, the
     * fifth Location is returned without being requested.
     */
    private static String resolveRedirects(String urlString)
    {
        final int maxRedirects = 5;
        String currentUrl = urlString;

        for (int i = 0; i < maxRedirects; i++)
        {
            HttpURLConnection conn = null;
            try
            {
                URL url = new URL(currentUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Off so that each hop's Location header can be read. This also covers
                // http-to-https redirects, which HttpURLConnection does not follow on its own.
                conn.setInstanceFollowRedirects(false);
                // Each hop may wait up to 5 s to connect and 5 s to read, so five hops can block
                // the worker for about 50 s in the worst case.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int code = conn.getResponseCode();
                // 307 and 308 are literals because HttpURLConnection defines no constants for
                // them.
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307
                        || code == 308)
                {
                    String location = conn.getHeaderField("Location");
                    if (TextUtils.isEmpty(location))
                    {
                        break;
                    }
                    // Resolve relative redirects
                    currentUrl = new URL(new URL(currentUrl), location).toString();
                }
                else
                {
                    break;
                }
            }
            catch (IOException e)
            {
                LoggerFactory.getLogger(CastManager.class).warn("Failed to resolve redirects for cast URL, casting original", e);
                // Any IOException on any hop, including a malformed URL, discards the hops already
                // followed and returns the caller's URL.
                return urlString;
            }
            finally
            {
                if (conn != null)
                {
                    // Runs on every exit from the try, including break and return, so each hop's
                    // connection is released.
                    conn.disconnect();
                }
            }
        }

        return currentUrl;
    }

    /**
     * Chooses the MIME type the receiver gets. Media3's inference from the URL is used first, then
     * a fallback for anything it leaves as OTHER but whose text contains "m3u", even in a host
     * name or query.
     */
    private static String inferCastContentType(MediaItem media)
    {
        Uri uri = Uri.parse(media.url);
        int contentType = Util.inferContentType(uri);

        // Fall back to HLS when "m3u" appears anywhere in the URL.
        if (contentType == C.CONTENT_TYPE_OTHER && uri.toString().toLowerCase().contains("m3u"))
        {
            contentType = C.CONTENT_TYPE_HLS;
        }

        switch (contentType)
        {
            case C.CONTENT_TYPE_DASH:
            {
                return MimeTypes.APPLICATION_MPD;
            }
            case C.CONTENT_TYPE_HLS:
            {
                return MimeTypes.APPLICATION_M3U8;
            }
            case C.CONTENT_TYPE_SS:
            {
                return MimeTypes.APPLICATION_SS;
            }
            // Sharing the branch with OTHER means any other inferred type, such as RTSP, is also
            // sent as MP4, with audio or video decided by the item's mediaType.
            default:
            case C.CONTENT_TYPE_OTHER:
            {
                if (media.mediaType == MediaItem.MediaType.AUDIO)
                {
                    return MimeTypes.AUDIO_MP4;
                }
                else
                {
                    return MimeTypes.VIDEO_MP4;
                }
            }
        }
    }

    /**
     * Set only when a load succeeds. It gates play, pause, seek, stop, duration and position so
     * that they do not act on a receiver that has not accepted media.
     */
    private boolean _playbackStarted = false;

    /**
     * Translates receiver status into MediaCastCallbacks. loadResolvedMedia registers it on the
     * session's client just before each load.
     */
    private final RemoteMediaClient.Callback _remoteMediaCallback = new RemoteMediaClient.Callback()
    {
        // Each helper checks for null because stopMedia can clear the callbacks while the receiver
        // is still sending status updates.
        private void onPlaying()
        {
            if (_mediaCallbacks != null)
            {
                _mediaCallbacks.onPlaying();
            }
        }

        private void onPaused()
        {
            if (_mediaCallbacks != null)
            {
                _mediaCallbacks.onPaused();
            }
        }

        private void onFinished()
        {
            if (_mediaCallbacks != null)
            {
                _mediaCallbacks.onPlaybackFinished();
            }
        }

        private void onError()
        {
            if (_mediaCallbacks != null)
            {
                new Exception("Cast player reported IDLE_REASON_ERROR");
                _mediaCallbacks.onError();
            }
        }

        // Only logs. The caller learns of failures through an IDLE status with the error reason or
        // through the load result.
        @Override
        public void onMediaError(MediaError mediaError)
        {
            String logMessage = "Cast media error: type=" + mediaError.getType() + " reason="
                    + mediaError.getReason() + " detailedErrorCode=" + mediaError.getDetailedErrorCode();
            LoggerFactory.getLogger(CastManager.class).error(logMessage);
        }

        @Override
        public void onStatusUpdated()
        {
            // Status is read from whichever session is current when the update arrives, not from
            // the client the callback was registered on.
            CastSession castSession = _castContext.getSessionManager().getCurrentCastSession();

            if (castSession == null)
            {
                return;
            }

            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

            if (remoteMediaClient == null)
            {
                return;
            }

            MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();

            if (mediaStatus == null)
            {
                return;
            }

            // BUFFERING and UNKNOWN match no case, so callers get no event while the receiver
            // buffers.
            switch (mediaStatus.getPlayerState())
            {
                case (MediaStatus.PLAYER_STATE_PLAYING):
                {
                    onPlaying();
                    break;
                }
                case (MediaStatus.PLAYER_STATE_PAUSED):
                {
                    onPaused();
                    break;
                }
                case (MediaStatus.PLAYER_STATE_IDLE):
                {
                    // Any idle reason other than error, such as finished, cancelled, interrupted
                    // or none, is reported as playback finished.
                    int idleReason = mediaStatus.getIdleReason();
                    if (idleReason == MediaStatus.IDLE_REASON_ERROR)
                    {
                        onError();
                    }
                    else
                    {
                        onFinished();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Runs on the main thread after redirects are resolved. It checks the context, session and
     * client again because the session may have ended during resolution, then builds the metadata,
     * MediaInfo and load request.
     */
    private void loadResolvedMedia(final MediaItem media, final long mediaStartTime,
                                   final String placeholderUrl, final String resolvedUrl)
    {
        if (_castContext == null)
        {
            return;
        }

        final CastSession castSession = _castContext.getSessionManager().getCurrentCastSession();
        if (castSession == null)
        {
            return;
        }

        final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null)
        {
            return;
        }

        // 3 = MEDIA_TYPE_MUSIC_TRACK, 1 = MEDIA_TYPE_MOVIE
        final int metadataType = (media.mediaType == MediaItem.MediaType.AUDIO)
                ? 3 : 1;
        final MediaMetadata metadata = new MediaMetadata(metadataType);

        // A title and artwork are added only when their strings are non-empty, so the receiver
        // gets bare metadata otherwise.
        if (!TextUtils.isEmpty(media.name))
        {
            metadata.putString(MediaMetadata.KEY_TITLE, media.name);
        }

        if (!TextUtils.isEmpty(placeholderUrl))
        {
            metadata.addImage(new WebImage(Uri.parse(placeholderUrl)));
        }

        int streamType = _isMediaLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;

        // The resolved URL is used both as content ID and content URL, so the receiver fetches the
        // post-redirect address directly.
        MediaInfo mediaInfo = new MediaInfo.Builder(resolvedUrl)
                .setStreamType(streamType)
                .setContentUrl(resolvedUrl)
                .setContentType(inferCastContentType(media))
                .setMetadata(metadata)
                .build();

        // Autoplay at normal speed from the stored start time makes the receiver start playing
        // without a separate play call.
        MediaLoadRequestData loadRequestData = new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setPlaybackRate(1.0)
                .setAutoplay(Boolean.TRUE)
                .setCurrentTime(mediaStartTime)
                .build();

        // Remove any existing callback first to avoid registering duplicates.
        remoteMediaClient.unregisterCallback(_remoteMediaCallback);
        remoteMediaClient.registerCallback(_remoteMediaCallback);
        PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult =
                remoteMediaClient.load(loadRequestData);
        // Runs when the receiver answers the load. The null check covers stopMedia having run in
        // between, which leaves nobody to report to.
        pendingResult.setResultCallback(mediaChannelResult ->
        {
            if (_mediaCallbacks == null)
            {
                return;
            }
            if (mediaChannelResult.getMediaError() != null)
            {
                new Exception(mediaChannelResult.getMediaError().getReason());
                _mediaCallbacks.onError();
            }
            else
            {
                // The flag is set before the callbacks fire, so a callback that calls play, pause
                // or seek is already allowed through. onPlaying is sent here without waiting for a
                // PLAYING status, so callers may see it twice.
                _playbackStarted = true;
                _mediaCallbacks.onMediaLoaded();
                _mediaCallbacks.onPlaying();
            }
        });
    }

    // endregion Cast Framework Session Management

    @Override
    public void doUpdate() {}

    public void endSession()
    {
        if (_castContext != null)
        {
            // Passing true asks the framework to stop the receiver application as well as
            // disconnect from it.
            _castContext.getSessionManager().endCurrentSession(true);
        }
    }

    public CastContext getCastContext()
    {
        return _castContext;
    }

    /**
     * The caption methods report none: this and getCurrentCaptions return null, hasCaptions and
     * isShowingCaptions return false, and showCaptions does nothing.
     */
    public List<String> getAvailableCaptions()
    {
        return null;
    }

    public String getCurrentCaptions()
    {
        return null;
    }

    /**
     * Returns 0 until a load has succeeded or when there is no session or client; otherwise
     * returns the duration the receiver reported.
     */
    public long getMediaDuration()
    {
        if (_playbackStarted && _castContext != null)
        {
            CastSession castSession = _castContext.getSessionManager().getCurrentCastSession();
            if (castSession != null)
            {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null)
                {
                    return remoteMediaClient.getStreamDuration();
                }
            }
        }
        return 0;
    }

    /**
     * Same gating as getMediaDuration; the client estimates the position between status updates
     * rather than asking the receiver.
     */
    public long getMediaPosition()
    {
        if (_playbackStarted && _castContext != null)
        {
            CastSession castSession = _castContext.getSessionManager().getCurrentCastSession();
            if (castSession != null)
            {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null)
                {
                    return remoteMediaClient.getApproximateStreamPosition();
                }
            }
        }
        return 0;
    }

    public boolean hasCaptions()
    {
        return false;
    }

    @Override
    public boolean isInitialized()
    {
        // Returns true even before runInitialize has run, so a true result does not mean
        // _castContext exists.
        return true;
    }

    public void initialize()
    {
        // CastContext.getSharedInstance must be called on the main thread, so initialize can be
        // called from any thread but returns before the context exists.
        new Handler(Looper.getMainLooper()).post(this::runInitialize);
    }

    private void runInitialize()
    {
        try
        {
            if (isCastingSupported())
            {
                _castContext = CastContext.getSharedInstance(_context);
                _castContext.getSessionManager().addSessionManagerListener(_sessionManagerLister, Session.class);
            }
        }
        catch (Exception e)
        {
            // A failure leaves _castContext null, and every method that needs it then returns
            // early or reports defaults.
            LoggerFactory.getLogger(CastManager.class).error("Failed to initialize CastContext", e);
        }
    }

    public boolean isShowingCaptions()
    {
        return false;
    }

    /**
     * Does nothing until a load has succeeded and while there is no session or client; playMedia
     * follows the same rule.
     */
    public void pauseMedia()
    {
        if (_playbackStarted && _castContext != null)
        {
            CastSession castSession = _castContext.getSessionManager().getCurrentCastSession();
            if (castSession != null)
            {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null)
                {
                    remoteMediaClient.pause();
                }
            }
        }
    }

    public void playMedia()
    {
        if (_playbackStarted && _castContext != null)
        {
            CastSession castSession = _castContext.getSessionManager().getCurrentCastSession();
            if (castSession != null)
            {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null)
                {
                    remoteMediaClient.play();
                }
            }
        }
    }

    @Override
    public void postInitialize()
    {
    }

    /**
     * The media fields and request ID are updated before the session checks. The session listener
     * can then replay the item later, and an earlier resolution still in flight is dropped even
     * when this call returns early. Example: setMedia(A) takes ID 1 and starts resolving;
     * setMedia(B) takes ID 2; when A's result posts, 1 no longer matches and A is never loaded.
     */
    public void setMedia(MediaItem media, long mediaStartTime, String placeHolderImageUrl,
                         MediaCastCallbacks mediaCastCallbacks)
    {
        _media = media;
        _mediaStartTime = mediaStartTime;
        _mediaPlaceholderUrl = placeHolderImageUrl;
        _mediaCallbacks = mediaCastCallbacks;
        final int requestId = ++_mediaRequestId;

        if (_castContext == null)
        {
            return;
        }

        CastSession castSession = _castContext.getSessionManager().getCurrentCastSession();

        if (castSession == null)
        {
            return;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient == null)
        {
            return;
        }

        // Resolve redirects off the main thread; fall back to original URI on failure.
        final String originalUrl = media.url;
        // A new thread is started per call; stale ones are not interrupted but finish and are
        // discarded by the ID check.
        new Thread(() ->
        {
            final String resolvedUrl = resolveRedirects(originalUrl);
            new Handler(Looper.getMainLooper()).post(() ->
            {
                // The check runs on the main thread after resolution, so it compares against the
                // latest ID at the moment the load would run.
                if (requestId == _mediaRequestId)
                {
                    loadResolvedMedia(media, mediaStartTime, placeHolderImageUrl, resolvedUrl);
                }
            });
        }).start();
    }

    public void setMediaIsLive(boolean mediaIsLive)
    {
        // Affects only loads built after this call, including replays on session start or resume.
        _isMediaLive = mediaIsLive;
    }

    /**
     * Seeks the receiver to the given offset in milliseconds; it is gated like play and pause.
     */
    public void setMediaPosition(long millis)
    {
        if (_playbackStarted && _castContext != null)
        {
            CastSession castSession = _castContext.getSessionManager().getCurrentCastSession();
            if (castSession != null)
            {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null)
                {
                    MediaSeekOptions seekOptions = new MediaSeekOptions.Builder()
                            .setPosition(millis).build();
                    remoteMediaClient.seek(seekOptions);
                }
            }
        }
    }

    public void showCaptions(String captionTrackUrl) {}

    @Override
    public void shutdown() {}

    /**
     * The device and activity arguments are unused; the call only makes sure the router and its
     * cast callback exist.
     */
    public void startCasting(CastDevice device, Activity mediaActivity)
    {
        checkMediaRouter();
    }

    /**
     * Stops receiver playback but keeps the session and the recorded media, so a later session
     * start or resume can still replay the item.
     */
    public void stopCasting() {
        if (_playbackStarted && _castContext != null) {
            CastSession castSession = _castContext.getSessionManager().getCurrentCastSession();
            if (castSession != null) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.stop();
                }
            }
        }
    }

    /**
     * Clears the recorded media so that session events no longer replay it, and bumps the request
     * ID so a pending resolution is dropped. It sends nothing to the receiver and leaves the
     * placeholder URL in place.
     */
    public void stopMedia() {
        _media = null;
        _mediaStartTime = 0;
        _mediaCallbacks = null;
        _mediaRequestId++;
    }

    /**
     * Any selected route that is neither the device default nor Bluetooth counts as casting.
     * MediaRouter must be used on the main thread, so this is main-thread only.
     */
    public boolean isCasting()
    {
        checkMediaRouter();

        return !_mediaRouter.getSelectedRoute().isDefault() && !_mediaRouter.getSelectedRoute().isBluetooth();
    }

    private void checkMediaRouter()
    {
        if (_mediaRouter == null)
        {
            MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
            // Limits discovery to devices that can run the default Cast media receiver.
            builder.addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID));
            MediaRouteSelector mediaRouteSelector = builder.build();
            _mediaRouter = MediaRouter.getInstance(_context);
            _mediaRouter.addCallback(mediaRouteSelector, _mediaRouterCallback, 0);
        }
    }

    /**
     * Casting is not supported on TV devices and Play Services must be installed and have a supported version.
     * @return Indication that casting is supported.
     */
    public boolean isCastingSupported()
    {
        // Play Services must report SUCCESS against the version the linked client library was
        // built for; a missing, outdated or disabled install makes casting unsupported.
        return !DeviceUtils.isTelevision() &&
                (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_context,
                        GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS);
    }
}
