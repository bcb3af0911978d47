/*
 * Plays one audio or video item through an ExoPlayer held by a bound MediaPlayerService, and runs
 * the player screen around it. onCreate builds the item from intent extras, works out start, end
 * and length times, inflates the audio or video layout and binds the service. Once connected, the
 * service connection prepares the player or starts a background start task. preparePlayer turns
 * the current playlist entry into a media source and registers this activity as the player
 * listener. Player callbacks then drive the spinner, controls, captions and rental record, step
 * through playlistEntries and retry or report errors, while handler2 runs the 250 ms progress tick
 * and the delayed hiding of the controls.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.IntentCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.BasePlayer;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleExtractor;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.app.MediaPlayerService;
import com.jalrafen.audiobible.app.MediaPlayerTelephonyHelper;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.databinding.ActivityMediaPlayerAudioBinding;
import com.jalrafen.audiobible.databinding.ActivityMediaPlayerControlPanelBinding;
import com.jalrafen.audiobible.databinding.ActivityMediaPlayerVideoBinding;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.InsetsHelper;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.util.ThreadUtils;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.util.WeakHandler;
import com.jalrafen.audiobible.view.FixedWebView;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AdapterUpdateListener;
import unnamed.ComposeScopes;
import unnamed.ControlClickListener2;
import unnamed.ErrorDialogClickListener;
import unnamed.ErrorHelper;
import unnamed.LoginTask;
import unnamed.PlayerEvent;
import unnamed.ViewBindingErrors;
import unnamed.WindowInsetsListener;

/**
 * Registered as the seek bar listener in onCreate and as the Player.Listener of each new player in
 * preparePlayer; fields such as currentItem, title, playing, handler and progressRunnable are not
 * declared here and come from the superclass chain.
 */
public class MediaPlayerActivity extends BaseMediaActivity implements Player.Listener, SeekBar.OnSeekBarChangeListener {

    /**
     * Doubles as the handler2 message code for a progress tick: updateProgress removes and
     * re-posts messages with this value, and VideoPlayerHandler maps it to updateProgress.
     */
    public static final int NO_ARG = 0;

    /**
     * Set only when the item is video; the audio branch fills audioBinding instead, so code
     * reaching either binding must branch on the media type first.
     */
    public ActivityMediaPlayerVideoBinding videoBinding;

    /**
     * Shows placeHolderUrl for audio items, and for video items only when playback fails before
     * the first ready state.
     */
    public FixedWebView placeholderWebView;
    public String placeholderImageName;
    public String placeHolderImageUrl;
    public String placeHolderUrl;
    /**
     * Read from the "liveFeed" extra; for audio without a placeholder URL or image, it picks the
     * drawable named by placeholderImageName instead of the description block.
     */
    public boolean isLiveFeed;

    /**
     * Points at the spinner of whichever layout was inflated; buffering shows it, and the ready
     * state and the placeholder error branch hide it.
     */
    public ProgressBar loadingIndicator;

    public ActivityMediaPlayerAudioBinding audioBinding;
    public ActivityMediaPlayerControlPanelBinding controlPanelBinding;
    public LinearLayout controlPanel;

    public SeekBar seekBar;
    public TextView positionText;
    public TextView durationText;
    public ImageButton playPauseButton;
    public ImageButton captionsButton;

    public AspectRatioFrameLayout aspectRatioLayout;
    /**
     * Holds the wrapped settings key "__MPMediaKey:<extra>__" when a "startTimeKey" extra is
     * given; the position is saved under it in onDestroy and read back in the next onCreate.
     */
    public String startTimeKey;
    /**
     * True while the user drags the seek bar; updateProgress then writes only the label from the
     * bar and stops re-posting its tick.
     */
    public boolean isSeeking;
    /**
     * Captured at drag start and only ever true for video, so after the drag the controls
     * auto-hide for playing video and stay up for audio.
     */
    public boolean wasPlayingBeforeSeek;
    /**
     * Set by onPause when it stops a playing video, and consumed by onResume to restart it.
     */
    public boolean wasPlayingOnPause;

    /**
     * True only for a non-empty rentalId; cleared at the first ready state after the rental is
     * reported, and set again if the online report fails.
     */
    public boolean hasRental;
    public String rentalId;

    public GestureDetector gestureDetector;

    public long startPositionMs;
    /**
     * In milliseconds; -1 means no end. updateProgress finishes the activity once the position
     * reaches a positive end that lies after the start.
     */
    public long endPositionMs;
    /**
     * In milliseconds, from the URL prefix or the "mediaLengthSeconds" extra.
     */
    public long mediaLengthMs;

    /**
     * The player this activity last attached its listeners and surface to; preparePlayer compares
     * against it so that preparing the same player again adds no second listener.
     */
    public ExoPlayer lastPlayer;
    public SurfaceView surfaceView;
    public SubtitleView subtitleView2;

    public MediaRouteSelector routeSelector;
    public MediaRouter mediaRouter;
    public MediaRouter.Callback mediaRouterCallback;

    /**
     * Chooses between preparing the player directly and running the start task when the service
     * connects, and lets advanceOrFinish prepare the next entry.
     */
    public boolean resumed;
    /**
     * Makes sure the background start task is launched at most once per activity, even if the
     * service connects again.
     */
    public boolean playerStarted;
    /**
     * Set at the first ready state of an entry and cleared whenever an entry is prepared or ends;
     * it gates the tap gesture, the first-ready setup and the error branches.
     */
    public boolean mediaReady;

    /**
     * Entries of MediaPlaylistEntry; all index lookups read playlistIndex, so the list must hold
     * an entry at that index before any player callback or seek-end arrives.
     */
    public ArrayList playlistEntries;
    /**
     * Advanced only by STATE_ENDED; once it reaches the last entry, the next end finishes the
     * activity.
     */
    public int playlistIndex;

    public final Logger logger = LoggerFactory.getLogger(MediaPlayerActivity.class);
    public final CastManager castManager = Managers.get(CastManager.class);

    public MediaPlayerService.VideoServiceBinder serviceBinder = null;
    public MediaPlayerTelephonyHelper telephonyHelper = null;
    /**
     * Set only after bindService in onCreate, so the early returns in onCreate leave onDestroy
     * without an unbind call.
     */
    private boolean serviceBound;
    /**
     * Allows one replay after an HTTP 404 or 410; the ready state clears it so that a later
     * failure gets its own single retry.
     */
    private boolean httpRetried;
    /**
     * Nulled in onDestroy after unbinding; the service's player outlives a disconnect only as long
     * as the service keeps it.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder gives direct access to the service object, whose player and trackSelector
            // fields the whole activity reads through serviceBinder.getService().
            serviceBinder = (MediaPlayerService.VideoServiceBinder) service;

            MediaPlayerService mediaService = serviceBinder.getService();
            // A present item name becomes the notification text before the notification is shown;
            // with a null name the service keeps its own text.
            String mediaName = currentItem.name;
            if (mediaName != null)
                mediaService.contentText = mediaName;
            mediaService.showNotification();

            // A resumed activity prepares the player straight away; otherwise the start task runs
            // once in the background, guarded by playerStarted.
            if (resumed) {
                preparePlayer(false);
            } else if (!playerStarted) {
                playerStarted = true;
                ThreadUtils.executeInBackground(new MediaPlayerStartTask(MediaPlayerActivity.this));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Every player access checks serviceBinder for null first, so after a disconnect the
            // ticks, taps and seeks stop touching the player.
            serviceBinder = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // Do nothing
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Do Nothing
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass may already have ended the activity, in which case nothing else is set up
        // or bound.
        if (isFinishing())
            return;

        // Sent before the item is read, so listeners get it even when the activity then finishes
        // for lack of media.
        PlayerFragment.playerEvents.notifyEvent(new PlayerEvent((byte) 12));

        final Intent intent = getIntent();
        // A parcelable "mediaItem" extra wins; without it an item is built from loose extras, with
        // a non-null "videoURL" taking priority over a present "audioURL".
        currentItem = (MediaItem) IntentCompat.getParcelableExtra(getIntent(), "mediaItem", MediaItem.class);
        if (currentItem == null) {
            final Intent callingIntent = getIntent();
            String mediaTitle = callingIntent.getStringExtra("mediaTitle");
            String subtitleUrl = callingIntent.getStringExtra("captionsFileURL");
            String url = null;
            MediaItem.MediaType mediaType = null;
            // A video URL is resolved here, so any start, end or length it carries lands in the
            // fields before the extras below are read.
            if (callingIntent.getStringExtra("videoURL") != null) {
                url = callingIntent.getStringExtra("videoURL");
                url = resolveVideoUrl(url);
                mediaType = MediaItem.MediaType.VIDEO;
            } else if (callingIntent.hasExtra("audioURL")) {
                url = callingIntent.getStringExtra("audioURL");
                mediaType = MediaItem.MediaType.AUDIO;
            }
            // With neither URL extra there is no media type and so no item, and the activity
            // finishes right away.
            if (mediaType == null) {
                currentItem = null;
            } else {
                MediaItem item = new MediaItem();
                item.mediaType = mediaType;
                item.url = url;
                item.name = mediaTitle;
                item.captionUrl = subtitleUrl;
                currentItem = item;
            }
            if (currentItem == null) {
                finish();
                return;
            }
        }

        // The item URL is passed through resolveVideoUrl again for video; an already resolved URL
        // starts with "http" rather than "video", so this second pass leaves it as it is.
        title = currentItem.url;
        if (currentItem.mediaType == MediaItem.MediaType.VIDEO)
            title = resolveVideoUrl(title);
        currentItem.url = title;

        // While a cast session is active, the screen hands off to the cast controller before any
        // layout or service work, and its own intent extras travel along.
        if (Managers.get(CastManager.class).isCasting()) {
            openCastController();
            return;
        }

        screenName = "Media Player";

        // These extras only shape the placeholder views and error handling; none of them affect
        // the media source.
        placeHolderUrl = intent.getStringExtra("placeHolderURL");
        placeHolderImageUrl = intent.getStringExtra("placeHolderImageURL");
        placeholderImageName = intent.getStringExtra("placeholderImageName");
        isLiveFeed = intent.getBooleanExtra("liveFeed", false);

        rentalId = intent.getStringExtra("rentalId");
        // Example: a rentalId of "" or null gives false, and "r1" gives true.
        hasRental = rentalId != null && rentalId.length() > 0;

        if (mediaLengthMs == 0)
            mediaLengthMs = intent.getIntExtra("mediaLengthSeconds", 0) * 1000L;
        if (startPositionMs == 0) {
            // A negative "startTime" extra is clamped to 0.
            startPositionMs = Math.max(1000 * intent.getIntExtra("startTime", 0), 0);
        }
        if (endPositionMs == 0) {
            endPositionMs = intent.getIntExtra("endTime", 0) * 1000L;
        }
        // Example: start 30000 with no "endTime" extra gives end 0; since 0 is less than 30000,
        // end becomes -1. Start 0 with end 0 also becomes -1, so from here the end is either -1 or
        // after the start, unless the extra was negative.
        if (endPositionMs >= 0 && endPositionMs <= startPositionMs) {
            endPositionMs = -1;
            logger.warn("end time < start time, setting to -1.");
        }

        // Video and audio inflate different layouts and bindings; both supply a control panel, a
        // loading indicator and a placeholder web view, and only video has the surface, subtitle
        // view and aspect-ratio frame.
        if (currentItem.mediaType == MediaItem.MediaType.VIDEO) {
            View view = getLayoutInflater().inflate(R.layout.activity_media_player_video, null, false);

            // Each required view is looked up by ID; any miss is reported and onCreate returns
            // before the service is bound and before the controls are wired.
            int id = R.id.media_player_control_panel;
            View controlPanelView = ViewBindings.findChildViewById(view, id);
            if (controlPanelView == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }
            ActivityMediaPlayerControlPanelBinding controlPanelBinding = ActivityMediaPlayerControlPanelBinding.bind(controlPanelView);

            id = R.id.media_player_loading_indicator;
            ProgressBar mediaPlayerLoadingIndicator = (ProgressBar) ViewBindings.findChildViewById(view, id);
            if (mediaPlayerLoadingIndicator == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            id = R.id.media_player_placeholder;
            FixedWebView mediaPlayerPlaceholder = (FixedWebView) ViewBindings.findChildViewById(view, id);
            if (mediaPlayerPlaceholder == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            id = R.id.video_player_subtitle_layout;
            SubtitleView videoPlayerSubtitleLayout = (SubtitleView) ViewBindings.findChildViewById(view, id);
            if (videoPlayerSubtitleLayout == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            id = R.id.video_player_surface;
            SurfaceView videoPlayerSurface = (SurfaceView) ViewBindings.findChildViewById(view, id);
            if (videoPlayerSurface == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            id = R.id.video_player_surface_frame;
            AspectRatioFrameLayout videoPlayerSurfaceFrame = (AspectRatioFrameLayout) ViewBindings.findChildViewById(view, id);
            if (videoPlayerSurfaceFrame == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            // The binding is built by hand from the looked-up views, in the order the binding
            // constructor expects.
            videoBinding = new ActivityMediaPlayerVideoBinding(((FrameLayout) view), controlPanelBinding, mediaPlayerLoadingIndicator, mediaPlayerPlaceholder, videoPlayerSubtitleLayout, videoPlayerSurface, videoPlayerSurfaceFrame);
            setContentView(view);

            this.controlPanelBinding = this.videoBinding.b;

            // A single tap toggles the controls once media is ready: visible controls hide, hidden
            // ones show with a 5-second auto-hide while playing or no auto-hide while paused.
            gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    if (mediaReady) {
                        if (controlPanel.getVisibility() == View.VISIBLE) {
                            hideControls();
                        } else if (serviceBinder != null) {
                            boolean isPlaying = serviceBinder.getService().player != null
                                    && serviceBinder.getService().player.isPlaying();
                            showControls(isPlaying ? 5 : 0);
                        }
                    }
                    return true;
                }
            });

            placeholderWebView = videoBinding.d;
            // JavaScript is enabled because the placeholder may load a web page from
            // placeHolderUrl.
            placeholderWebView.getSettings().setJavaScriptEnabled(true);

            aspectRatioLayout = videoBinding.g;
            surfaceView = videoBinding.f;
            // Keeps the screen on while the video surface is shown.
            surfaceView.setKeepScreenOn(true);
            subtitleView2 = videoBinding.e;

            // From Android 14 the decor view gets a framework insets listener; on older versions
            // the compat listener is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                getWindow().getDecorView().setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
            } else {
                ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new AdapterUpdateListener(this, (byte) 4));
            }
        } else {
            // The audio layout mirrors the video lookups and adds the description text,
            // description block, title and background image views.
            View view = getLayoutInflater().inflate(R.layout.activity_media_player_audio, null, false);

            int id = R.id.audio_description;
            TextView audioDescription = (TextView) ViewBindings.findChildViewById(view, id);
            if (audioDescription == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            id = R.id.audio_description_block;
            LinearLayout audioDescriptionBlock = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (audioDescriptionBlock == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            id = R.id.audio_description_title;
            TextView audioDescriptionTitle = (TextView) ViewBindings.findChildViewById(view, id);
            if (audioDescriptionTitle == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            id = R.id.audio_player_audio_icon;
            FSImageView audioPlayerAudioIcon = (FSImageView) ViewBindings.findChildViewById(view, id);
            if (audioPlayerAudioIcon == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            id = R.id.media_player_control_panel;
            View controlPanelView = ViewBindings.findChildViewById(view, id);
            if (controlPanelView == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }
            ActivityMediaPlayerControlPanelBinding controlPanelBinding = ActivityMediaPlayerControlPanelBinding.bind(controlPanelView);

            id = R.id.media_player_loading_indicator;
            ProgressBar mediaPlayerLoadingIndicator = (ProgressBar) ViewBindings.findChildViewById(view, id);
            if (mediaPlayerLoadingIndicator == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            id = R.id.media_player_placeholder;
            FixedWebView mediaPlayerPlaceholder = (FixedWebView) ViewBindings.findChildViewById(view, id);
            if (mediaPlayerPlaceholder == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            id = R.id.player_background;
            FSImageView playerBackground = (FSImageView) ViewBindings.findChildViewById(view, id);
            if (playerBackground == null) {
                String name = view.getResources().getResourceName(id);
                ViewBindingErrors.report("Missing required view with ID: ".concat(name));
                return;
            }

            audioBinding = new ActivityMediaPlayerAudioBinding(((RelativeLayout) view), audioDescription, audioDescriptionBlock, audioDescriptionTitle, controlPanelBinding, mediaPlayerLoadingIndicator, mediaPlayerPlaceholder, playerBackground);
            setContentView((RelativeLayout) view);

            // Both branches point controlPanelBinding at the inflated layout's panel, which every
            // later control lookup reads.
            this.controlPanelBinding = this.audioBinding.e;
            LinearLayout audioDescriptionBlock1 = audioBinding.c;
            FSImageView playerBackground1 = audioBinding.h;

            placeholderWebView = audioBinding.g;
            placeholderWebView.getSettings().setJavaScriptEnabled(true);

            // Placeholder order: a web page URL first, then an image URL, then for live feeds a
            // named drawable, and otherwise the description text with the on-demand image.
            if (!TextUtils.isEmpty(placeHolderUrl)) {
                audioDescriptionBlock1.setVisibility(View.INVISIBLE);
                placeholderWebView.setVisibility(View.VISIBLE);
                placeholderWebView.loadUrl(placeHolderUrl);
            } else if (!TextUtils.isEmpty(placeHolderImageUrl)) {
                audioDescriptionBlock1.setVisibility(View.INVISIBLE);
                playerBackground1.setImageURL(placeHolderImageUrl);
            } else {
                placeholderWebView.setVisibility(View.INVISIBLE);
                // A live feed hides the description block and shows only the placeholder image.
                if (isLiveFeed) {
                    audioDescriptionBlock1.setVisibility(View.INVISIBLE);
                    int id1;
                    // The drawable is found by reflection on the field named placeholderImageName;
                    // a null or unknown name throws and falls back to the default live
                    // placeholder.
                    try {
                        Class resources = com.jalrafen.audiobible.R.drawable.class;
                        Field idField = resources.getField(placeholderImageName);
                        id1 = idField.getInt(null);
                    } catch (Exception e) {
                        logger.error("No placeholder image resource with name '{}'", placeholderImageName);
                        id1 = R.drawable.mp_live_audio_placeholder;
                    }
                    playerBackground1.setImageResource(id1);
                } else {
                    // The description comes from the "feedDescription" extra, then the item
                    // summary, and finally four line breaks when both are empty.
                    String desc = getIntent().getStringExtra("feedDescription");
                    if (TextUtils.isEmpty(desc))
                        desc = currentItem.summary;
                    if (TextUtils.isEmpty(desc))
                        desc = "\n\n\n\n";
                    audioBinding.b.setText(desc);
                    audioBinding.d.setText(currentItem.name);
                    playerBackground1.setImageResource(R.drawable.mp_audio_on_demand_placeholder);
                }
            }
        }

        // Resume from the saved position, if it lies inside the allowed range.
        if (!TextUtils.isEmpty(startTimeKey = intent.getStringExtra("startTimeKey"))) {
            // The raw extra is wrapped so that saved positions live under their own key pattern in
            // UserSettings.
            startTimeKey = "__MPMediaKey:" + startTimeKey + "__";
            long time = UserSettings.getLong(startTimeKey, 0);
            // Example: start 30000, end 90000; a saved 45000 resumes at 45000, while a saved 95000
            // or 10000 is ignored. With end -1 any saved value at or after the start is used.
            if (time >= startPositionMs && (endPositionMs <= 0 || time < endPositionMs))
                startPositionMs = time;
        }

        // A title containing "youtube" in any case is handed to whatever app handles ACTION_VIEW,
        // and this activity finishes without binding the service.
        if (title != null && title.toLowerCase().contains("youtube")) {
            Uri uri = Uri.parse(title);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            finish();
            return;
        }

        loadingIndicator = currentItem.mediaType == MediaItem.MediaType.VIDEO
                ? videoBinding.c
                : audioBinding.f;

        controlPanel = controlPanelBinding.rootLayout;
        // The panel starts hidden; showControls makes it visible once the player reports its
        // state.
        controlPanel.setVisibility(View.GONE);
        // Insets padding keeps the panel clear of the system bars that showControls brings back.
        InsetsHelper.applyPaddingInsets(controlPanel, false, true);

        controlPanelBinding.titleText.setText(currentItem.name);

        seekBar = controlPanelBinding.seekBar;
        // This activity gets every seek bar event, so the drag logic lives in the three tracking
        // callbacks below.
        seekBar.setOnSeekBarChangeListener(this);
        positionText = controlPanelBinding.currentTimeText;
        durationText = controlPanelBinding.totalTimeText;

        playPauseButton = controlPanelBinding.playButton;
        playPauseButton.setOnClickListener(new ControlClickListener2(this, (byte) 0));

        captionsButton = controlPanelBinding.subtitlesButton;
        captionsButton.setOnClickListener(new ControlClickListener2(this, (byte) 1));

        MediaRouteButton castButton = controlPanelBinding.castButton;
        // Register button with GMS.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), castButton);

        // Without cast support the cast button is hidden and mediaRouter stays null, which makes
        // onResume and onPause skip the route callback.
        if (castManager.isCastingSupported()) {
            mediaRouter = MediaRouter.getInstance(getApplicationContext());
            MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
            builder.addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"));
            builder.addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO);
            routeSelector = builder.build();
            // The callback is only created here; onResume adds it with discovery and onPause
            // removes it.
            mediaRouterCallback = new MediaRouterCallback();
            castButton.setRouteSelector(routeSelector);
        } else {
            castButton.setVisibility(View.GONE);
        }

        // Started here and stopped in onDestroy, so the helper lives as long as the activity.
        telephonyHelper = new MediaPlayerTelephonyHelper(this);
        telephonyHelper.startListening();

        // Binding starts the service if needed; the work continues in
        // serviceConnection.onServiceConnected.
        bindService(new Intent(this, MediaPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The position is saved before the player is released below, since release would leave
        // nothing to read. A finished item saves 0, so the next open starts from the start time
        // again.
        if (serviceBinder != null && serviceBinder.getService().player != null) {
            if (!TextUtils.isEmpty(startTimeKey)) {
                long time = 0;
                if (serviceBinder.getService().player.getPlaybackState() != Player.STATE_ENDED)
                    time = serviceBinder.getService().player.getCurrentPosition();
                UserSettings.setLong(startTimeKey, time);
            }
        }

        // The player is released and cleared from the service, so a later bind creates a fresh one
        // in preparePlayer; any failure here is logged and the references are still cleared in
        // finally.
        try {
            if (serviceBinder != null) {
                MediaPlayerService service = serviceBinder.getService();
                Player player = service.player;
                if (player != null)
                    player.release();
                service.player = null;
            }
            if (serviceBound)
                unbindService(serviceConnection);
        } catch (Exception e) {
            String errorMessage = "Error closing service connection.";
            logger.error(errorMessage, e);
        } finally {
            serviceConnection = null;
            serviceBinder = null;
        }

        mediaReady = false;
        // Cancels the pending progress tick and the pending hide so that neither runs against a
        // torn-down screen.
        handler2.removeMessages(0);
        handler2.removeMessages(1);

        // Null when onCreate returned early, before the helper was created.
        if (telephonyHelper != null)
            telephonyHelper.stopListening();
    }

    @Override
    public void onPause() {
        // The route callback is removed before the pause; onResume adds it back.
        if (mediaRouter != null) {
            mediaRouter.removeCallback(mediaRouterCallback);
        }
        super.onPause();
        if (serviceBinder != null && serviceBinder.getService().player != null) {
            // Only video is paused when the screen leaves the foreground; audio keeps playing in
            // the service.
            if (currentItem.mediaType != MediaItem.MediaType.AUDIO) {
                if (serviceBinder.getService().player.isPlaying()) {
                    serviceBinder.getService().player.setPlayWhenReady(false);
                    wasPlayingOnPause = true;
                }
            }
            // The progress tick stops for both types while paused; onResume restarts it for audio
            // through updateProgress.
            handler2.removeMessages(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The route callback is registered with active discovery only while the screen is in the
        // foreground.
        if (mediaRouter != null)
            mediaRouter.addCallback(routeSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        if (serviceBinder != null) {
            MediaPlayerService service = serviceBinder.getService();
            // Audio just restarts its progress tick. Video restarts a player that onPause stopped,
            // or else may prepare the next entry through advanceOrFinish.
            if (currentItem.mediaType == MediaItem.MediaType.AUDIO) {
                updateProgress();
            } else {
                // The flag is cleared before use so that a later resume without a pause does not
                // restart playback.
                boolean wasPlaying = wasPlayingOnPause && service.player != null;
                wasPlayingOnPause = false;
                if (wasPlaying)
                    service.player.setPlayWhenReady(true);
                else
                    advanceOrFinish();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags refresh the label; with isSeeking set, updateProgress copies the bar
        // value into the position text without seeking.
        if (fromUser && serviceBinder != null) {
            updateProgress();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Ticks and the hide are cancelled so neither moves the bar or hides the panel under the
        // user's finger.
        if (serviceBinder != null && serviceBinder.getService().player != null) {
            isSeeking = true;
            wasPlayingBeforeSeek = currentItem.mediaType == MediaItem.MediaType.VIDEO &&
                    serviceBinder.getService().player.isPlaying();
            handler2.removeMessages(0);
            handler2.removeMessages(1);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeeking = false;
        // The seek is applied only when the drag ends, using the bar value in milliseconds;
        // preroll entries ignore user seeks.
        if (serviceBinder != null && serviceBinder.getService().player != null
                && !((MediaPlaylistEntry) playlistEntries.get(playlistIndex)).preroll
        ) {
            ((BasePlayer) serviceBinder.getService().player).seekTo(this.seekBar.getProgress());
        }

        // Controls reappear either way; playing video gets the 5-second auto-hide.
        showControls(wasPlayingBeforeSeek ? 5 : 0);
        wasPlayingBeforeSeek = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the video branch creates the gesture detector, so audio touches go straight to the
        // superclass.
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(event);

        return super.onTouchEvent(event);
    }

    /**
     * With includeMeter true, a new bandwidth meter listens to every HTTP transfer; with false the
     * transfer listener is null. Cross-protocol redirects let the stream move between http and
     * https.
     */
    public DefaultDataSource.Factory buildDataSourceFactory(boolean includeMeter) {
        DefaultBandwidthMeter bandwidthMeter = includeMeter
            ? new DefaultBandwidthMeter.Builder(this).build()
            : null;
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        httpDataSourceFactory.setUserAgent(Util.getUserAgent(this, "AudioBible"));
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true);
        httpDataSourceFactory.setTransferListener(bandwidthMeter);
        return new DefaultDataSource.Factory(this, httpDataSourceFactory);
    }

    public void hideControls() {
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView()
        );
        // Hidden system bars come back only briefly on a swipe, and onInsetsChanged then restores
        // the controls.
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // System bars
        insetsController.hide(519);
        controlPanel.setVisibility(View.GONE);
        // Removes the pending hide so that a hide scheduled earlier cannot fire against a later
        // showControls.
        handler2.removeMessages(1);
    }

    public void onInsetsChanged(WindowInsets insets) {
        // Visible navigation bars, for example after the user swipes, bring the controls back with
        // the same auto-hide rule as a tap.
        if (insets.isVisible(WindowInsets.Type.navigationBars())) {
            if (serviceBinder != null) {
                boolean isPlaying = serviceBinder.getService().player != null
                        && serviceBinder.getService().player.isPlaying();
                showControls(isPlaying ? 5 : 0);
            }
        }
    }

    /**
     * The error is always logged; only showMessage opens the non-cancelable dialog, whose single
     * button is handled by ErrorDialogClickListener.
     */
    public void showPlaybackError(PlaybackException e, boolean showMessage) {
        String message = "Playback error.";
        logger.error(message, e);
        if (showMessage) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.playback_error)
                    .setMessage(R.string.video_playback_error_message)
                    .setPositiveButton(R.string.ok, new ErrorDialogClickListener(this, (byte) 0x0001))
                    .setCancelable(false)
                    .show();
        }
    }

    public void showPlaying() {
        playPauseButton.setImageResource(R.drawable.mp_ic_pause_button);
        // Playing video hides its controls after 5 seconds; audio keeps them up.
        if (currentItem.mediaType == MediaItem.MediaType.VIDEO) {
            showControls(5);
        } else {
            showControls(0);
        }
        // Preroll entries neither set the playing flag nor start the one-minute log.
        if (!((MediaPlaylistEntry) playlistEntries.get(playlistIndex)).preroll) {
            playing = true;
            // Posted on the inherited handler, not on handler2, 60000 ms after the first
            // non-preroll play; the null check stops a second showPlaying from posting another.
            if (progressRunnable == null)
                handler.postDelayed(progressRunnable = new LogProgressRunnable(), 60000);
        }
    }

    /**
     * Drives the two delayed jobs of the screen: what 0 is the progress tick and what 1 is the
     * hide of the controls.
     */
    public static class VideoPlayerHandler extends WeakHandler<MediaPlayerActivity> {

        public VideoPlayerHandler(BaseActivity context) {
            super(context);
        }

        @Override
        public void onActivityMessage(Message msg) {
            // Does nothing once activityRef returns null.
            MediaPlayerActivity activity = (MediaPlayerActivity) activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        activity.updateProgress();
                        break;
                    default:
                        break;
                    case 1:
                        activity.hideControls();
                }
            }
        }
    }

    public void updateProgress() {
        // Any queued tick is removed first, so each call leaves at most one pending tick.
        handler2.removeMessages(NO_ARG);
        if (isFinishing() || serviceBinder == null || serviceBinder.getService().player == null) {
            return;
        }
        // A live item or the sentinel duration value disables the bar; the tick still repeats so
        // the bar follows later state.
        boolean isLive = ((BasePlayer) serviceBinder.getService().player).isCurrentMediaItemLive();
        long duration = serviceBinder.getService().player.getDuration();
        if (!isSeeking) {
            if (!isLive && duration != -9223372036854775807L) {
                long now = serviceBinder.getService().player.getCurrentPosition();
                positionText.setText(TimeUtils.formatMillisClock(now, true));
                durationText.setText(TimeUtils.formatMillisClock(duration, true));
                // Example: a duration of 185000 ms and position 61000 ms give max 185000 and
                // progress 61000, with both labels formatted by TimeUtils.
                seekBar.setMax((int) duration);
                seekBar.setProgress((int) now);
                // Distinguish setting explicitly -1 or default of 0 and a valid time.
                if (endPositionMs > 0 && endPositionMs > startPositionMs && now >= endPositionMs) {
                    // Reaching the end position closes the screen, and onDestroy then saves the
                    // position.
                    finish();
                }
            } else {
                seekBar.setEnabled(false);
            }
            // Repeats every 250 ms; it stops only while seeking, when paused, on teardown, or when
            // the player or binder is gone.
            handler2.sendEmptyMessageDelayed(NO_ARG, 250);
        } else {
            positionText.setText(TimeUtils.formatMillisClock(seekBar.getProgress(), true));
        }
    }

    /**
     * delaySeconds of 0 keeps the controls up; a positive value schedules what 1 on handler2 after
     * that many seconds, e.g. 5 gives 5000 ms.
     */
    public void showControls(int delaySeconds) {
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView()
        );
        // System bars
        insetsController.show(519);
        controlPanel.setVisibility(View.VISIBLE);

        handler2.removeMessages(1);
        // Showing the controls also refreshes the labels and restarts the progress tick.
        updateProgress();
        if (delaySeconds > 0)
            handler2.sendEmptyMessageDelayed(1, delaySeconds * 1000L);
    }

    /**
     * Created during construction, so every method can use it; messages are keyed 0 for the tick
     * and 1 for the hide.
     */
    public final Handler handler2 = new VideoPlayerHandler(this);

    public void advanceOrFinish() {
        // Nothing happens while an entry is ready or before the activity is resumed; with an empty
        // playlist the activity finishes.
        if (!mediaReady && resumed) {
            if (playlistEntries.size() > 0)
                preparePlayer(false);
            else
                finish();
        }
    }

    public String resolveVideoUrl(String url) {
        final String prefix = "video";
        if (url.startsWith(prefix)) {
            final String prefix2 = "videos://";
            final String protocol = url.startsWith(prefix2)
                    ? "https://"
                    : "http://";
            url = url.startsWith(prefix2)
                    ? url.replace(prefix2, "")
                    : url.replace("video://", "");
            try {
                // The first path segment carries the times; a URL without a "/" or with
                // non-numeric times throws and takes the catch branch.
                String pre = url.substring(0, url.indexOf("/"));
                String post = url.substring(url.indexOf("/") + 1);

                // An optional ":seconds" suffix on the segment sets the media length.
                int loc = pre.indexOf(":");
                String seconds = null;
                if (loc > -1) {
                    seconds = pre.substring(loc + 1);
                    mediaLengthMs = Long.parseLong(seconds) * 1000;
                    pre = pre.substring(0, loc);
                }

                // "start,end" sets both times, and a single value sets only the start.
                String[] times = pre.split(",");
                if (times.length == 2) {
                    startPositionMs = Long.parseLong(times[0]) * 1000;
                    endPositionMs = Long.parseLong(times[1]) * 1000;
                } else {
                    startPositionMs = Long.parseLong(times[0]) * 1000;
                }

                url = protocol + post;
            } catch (Exception e) {
                // On a parse failure the stripped URL is kept whole with the chosen protocol, and
                // any times set before the failure stay in place.
                url = protocol + url;
            }
        }

        return url;
    }

    @Override
    public void onRepeatModeChanged(int value) {
        // Not used.
    }

    @Override
    public void onIsLoadingChanged(boolean value) {
        // Not used.
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        // Not used.
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        String stateString;
        switch (playbackState) {
            case Player.STATE_IDLE:
                stateString = "idle";
                break;
            case Player.STATE_BUFFERING:
                stateString = "buffering";
                // The spinner is shown while buffering and hidden again at the ready state.
                loadingIndicator.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY:
                stateString = "ready";
                loadingIndicator.setVisibility(View.GONE);
                // A successful load resets the single HTTP retry so a later 404 or 410 gets one
                // more attempt.
                httpRetried = false;
                // The rental start is reported at the first ready state only; a failed online
                // report sets hasRental back so the next ready state tries again.
                if (hasRental) {
                    hasRental = false;
                    LoginManager loginManager = LoginManager.getInstance();
                    String rental = rentalId;
                    ManagerHelper.CallbackUIWithResult<Long> callback = new ManagerHelper.CallbackUIWithResult<Long>() {
                        @Override
                        public void onError(int code, String message) {
                            // Check the rental again on the next ready state.
                            hasRental = true;
                        }

                        @Override
                        public void onSuccess(Long result) {
                        }
                    };
                    // Online and logged in, a login task reports the rental; otherwise the start
                    // time is recorded locally with the current clock.
                    if (NetworkUtils.isNetworkAvailable() && loginManager.isLoggedIn()) {
                        ManagerHelper.runTask(new LoginTask(loginManager, rental, callback, (byte) 2), false);
                    } else {
                        LoginManager.recordRentalStart(System.currentTimeMillis(), rental);
                    }
                }
                // Per-entry setup runs once, since preparePlayer and STATE_ENDED clear mediaReady.
                if (!mediaReady) {
                    mediaReady = true;
                    Tracks tracks = serviceBinder.getService().player.getCurrentTracks();
                    ImmutableList groups = tracks.getGroups();
                    // Only the first group of type 3 is read: each of its formats adds its
                    // language, and the loop then stops.
                    for (Iterator iterator = groups.listIterator(0); iterator.hasNext(); ) {
                        Tracks.Group trackGroup = (Tracks.Group) iterator.next();
                        if (trackGroup.getType() == 3) {
                            for (int i = 0; i < trackGroup.length; i++) {
                                subtitleTracks.add(trackGroup.getTrackFormat(i).language);
                            }
                            break;
                        }
                    }
                    if (subtitleTracks.size() > 0) {
                        captionsButton.setVisibility(View.VISIBLE);
                        // Passing null disables that track type, so captions start off until the
                        // captions button picks a language.
                        selectSubtitleLanguage(null);
                    } else {
                        captionsButton.setVisibility(View.GONE);
                    }
                    updateProgress();
                }
                // The buttons and controls follow whether the player is actually playing at this
                // ready state.
                if (serviceBinder.getService().player.isPlaying()) {
                    showPlaying();
                } else {
                    playPauseButton.setImageResource(R.drawable.mp_ic_play_button);
                    showControls(0);
                    if (!((MediaPlaylistEntry) playlistEntries.get(playlistIndex)).preroll) {
                        playing = false;
                    }
                }
                break;
            case Player.STATE_ENDED:
                stateString = "ended";
                // Clearing mediaReady lets advanceOrFinish prepare the next entry.
                mediaReady = false;
                // A finished preroll is logged to analytics with the item id, and the playing flag
                // is left unchanged.
                if (((MediaPlaylistEntry) playlistEntries.get(playlistIndex)).preroll) {
                    AnalyticsTracker.getInstance().logEvent(0, "media player", "preroll_finished", currentItem.id);
                } else {
                    playing = false;
                }
                // Example: with 2 entries, the end of index 0 moves to index 1 and prepares it;
                // the end of index 1 finishes the activity.
                if (playlistIndex < playlistEntries.size() - 1) {
                    playlistIndex++;
                    advanceOrFinish();
                } else {
                    finish();
                }
                break;
            default:
                stateString = "unknown";
                break;
        }

        String logMessage = "Player onStateChanged: ".concat(stateString);
        logger.info(logMessage);
    }

    /**
     * Mirrors the ready-state handling: a play request shows the pause button and starts the log,
     * and a pause shows the play button with the controls held up.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (playWhenReady) {
            showPlaying();
        } else {
            playPauseButton.setImageResource(R.drawable.mp_ic_play_button);
            showControls(0);
            if (!((MediaPlaylistEntry) playlistEntries.get(playlistIndex)).preroll) {
                playing = false;
            }
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
        // Example: 1920 x 1080 with pixel ratio 1 gives about 1.778; a height of 0 gives 1.0
        // instead of dividing by zero.
        float width = (float) size.height == 0.0f
                ? 1.0f
                : (float) size.width * (float) size.pixelWidthHeightRatio / (float) size.height;
        aspectRatioLayout.setAspectRatio(width);
    }

    @Override
    public void onRenderedFirstFrame() {
        // Do nothing.
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing.
    }

    /**
     * Cues go straight to the video subtitle view; audio has none, so they are dropped there.
     */
    @Override
    public void onCues(CueGroup cueGroup) {
        if (subtitleView2 != null) {
            subtitleView2.setCues(cueGroup.cues);
        }
    }

    /**
     * Errors are handled in order: placeholder fallback, behind-live-window recovery, one HTTP
     * retry, and otherwise the dialog.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        String detailMessage = "Media error: " + currentItem.name + " : " + title;
        logger.error(detailMessage);
        String errorMessage = "Media error: " + error.getErrorCodeName() + " : " + error.getMessage();
        logger.error(errorMessage);

        // A video that fails before its first ready state, with a placeholder page or image
        // available, shows that placeholder in the web view and hides the spinner, video and
        // controls without a dialog.
        if (!mediaReady && currentItem.mediaType == MediaItem.MediaType.VIDEO && (placeHolderUrl != null || placeHolderImageUrl != null)) {
            placeholderWebView.setVisibility(View.VISIBLE);
            placeholderWebView.loadUrl(placeHolderUrl != null ? placeHolderUrl : placeHolderImageUrl);
            loadingIndicator.setVisibility(View.GONE);
            aspectRatioLayout.setVisibility(View.GONE);
            controlPanel.setVisibility(View.GONE);
            showPlaybackError(error, false);

            logger.warn("Assuming stream not broadcasting.");
            return;
        }

        // An already playing stream that falls behind the live window gets a new player through
        // preparePlayer(true) instead of a dialog.
        if (mediaReady && error.errorCode == 1002) { // behind live window
            showPlaybackError(error, false);

            logger.warn("Attempting to resume playback");
            preparePlayer(true);
            return;
        }

        Throwable cause = error.getCause();
        // Only HTTP response-code failures qualify for the single retry below.
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException exception = (HttpDataSource.InvalidResponseCodeException) cause;
            // The first HTTP 404 or 410 response since the last ready state skips the error dialog
            // and calls the player again instead. Every other error ends in the non-cancelable dialog.
            if (!httpRetried && (exception.responseCode == 404 || exception.responseCode == 410)) {
                httpRetried = true;
                logger.warn("Attempting to retry playback");
                if (serviceBinder != null && serviceBinder.getService().player != null)
                    serviceBinder.getService().player.prepare();
                return;
            }
        }
        showPlaybackError(error, true);
    }

    public void openCastController() {
        // The current intent, with its extras, is reused with the cast controller as the target.
        Intent intent = getIntent().setClass(this, MediaCastControllerActivity.class);
        if (serviceBinder != null && mediaReady) {
            Player player = serviceBinder.getService().player;
            if (player != null) {
                // The extra is in whole seconds: a position of 95400 ms gives 95. Without a ready
                // player the original "startTime" extra is kept.
                intent.putExtra("startTime", (int) (player.getCurrentPosition() / 1000));
            }
        }
        startActivity(intent);
        // This screen closes after the hand-off, and onDestroy then saves the position and
        // releases the player.
        finish();
    }

    public void selectSubtitleLanguage(String language) {
        if (serviceBinder != null && serviceBinder.getService().trackSelector != null) {
            // null disables the type-3 tracks and clears the preferred language; a language
            // enables them and prefers that language.
            TrackSelectionParameters.Builder builder = serviceBinder.getService().player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(
                    3, (language == null)
            ).setPreferredTextLanguage(language);
            serviceBinder.getService().player.setTrackSelectionParameters(builder.build());
        }
    }

    /**
     * Languages of the first type-3 track group, reset in preparePlayer and filled at the first
     * ready state; a non-empty list shows the captions button.
     */
    public ArrayList subtitleTracks;
    /**
     * Reset to 0 each time an entry is prepared.
     */
    public int subtitleTrackIndex;

    public void preparePlayer(boolean forceCreate) {
        if (serviceBinder != null) {
            // Clearing ready state and cancelling the tick and hide means the next ready state
            // repeats the per-entry setup.
            mediaReady = false;
            handler2.removeMessages(0);
            handler2.removeMessages(1);

            // A forced call or a missing player releases any old player and asks the service for a
            // new one.
            if (forceCreate || serviceBinder.getService().player == null) {
                MediaPlayerService service = serviceBinder.getService();
                Player player = service.player;
                if (player != null)
                    player.release();
                service.player = service.createPlayer();
            }

            subtitleTracks = new ArrayList();
            subtitleTrackIndex = 0;

            ExoPlayer player = serviceBinder.getService().player;
            // Listener, analytics logging and surface are attached only to a player not seen
            // before, so repeated prepares on the same player register nothing twice.
            if (player != null && player != lastPlayer) {
                player.addListener(this);

                if (serviceBinder != null && serviceBinder.getService().player != null) {
                    // The analytics listener only writes decoder, format, frame-drop, size and
                    // underrun events to the debug log.
                    serviceBinder.getService().player.addAnalyticsListener(new AnalyticsListener() {
                        @Override
                        public void onAudioEnabled(EventTime eventTime, DecoderCounters counters) {
                            logger.debug("Decoder enabled, type: AUDIO");
                        }

                        @Override
                        public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                            logger.debug("Decoder initialized: " + decoderName + ", type: AUDIO");
                        }

                        @Override
                        public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation evaluation) {
                            logger.debug("Input format changed: " + format + ", type: AUDIO");
                        }

                        @Override
                        public void onAudioDisabled(EventTime eventTime, DecoderCounters counters) {
                            logger.debug("Decoder disabled, type: AUDIO");
                        }

                        @Override
                        public void onVideoEnabled(EventTime eventTime, DecoderCounters counters) {
                            logger.debug("Decoder enabled, type: VIDEO");
                        }

                        @Override
                        public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                            logger.debug("Decoder initialized: " + decoderName + ", type: VIDEO");
                        }

                        @Override
                        public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation evaluation) {
                            logger.debug("Input format changed: " + format + ", type: VIDEO");
                        }

                        @Override
                        public void onDroppedVideoFrames(EventTime time, int droppedFrames, long elapsedMs) {
                            logger.debug("Video frame drop count: " + droppedFrames + ", elapsed time: " + elapsedMs + "ms");
                        }

                        @Override
                        public void onVideoDisabled(EventTime eventTime, DecoderCounters counters) {
                            logger.debug("Decoder disabled, type: VIDEO");
                        }

                        @Override
                        public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
                            logger.debug("Video size changed: " + videoSize.width + " x " + videoSize.height);
                        }

                        @Override
                        public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
                            logger.debug(
                                    ("Audio sink under run.  buffer size: " + bufferSize + ", buffer size ms" + bufferSizeMs + "ms, elapsed ms since last feed " + elapsedSinceLastFeedMs + "ms")
                            );
                        }

                        @Override
                        public void onEvents(Player player, Events events) {

                        }
                    });
                }

                // Only video has a surface; audio players get none.
                if (surfaceView != null) {
                    player.setVideoSurfaceView(surfaceView);
                }

                lastPlayer = player;
            }

            // The entry at playlistIndex is the one loaded; its URL and subtitle URL drive
            // everything below.
            MediaPlaylistEntry entry = (MediaPlaylistEntry) playlistEntries.get(playlistIndex);
            Uri uri = Uri.parse(entry.url);
            String logMessage = "Preparing player for " + currentItem.name;
            logger.info(logMessage);
            logger.info("Media Url: " + uri);

            List subtitleConfigurations = Collections.emptyList();
            // A subtitle URL becomes a single WebVTT side configuration in English; without one
            // the list stays empty.
            if (!TextUtils.isEmpty(entry.subtitleUrl)) {
                Uri subtitleUri = Uri.parse(entry.subtitleUrl);
                logger.info("Subtitle Url: " + subtitleUri);
                androidx.media3.common.MediaItem.SubtitleConfiguration.Builder subtitleBuilder =
                        new androidx.media3.common.MediaItem.SubtitleConfiguration.Builder(subtitleUri);
                subtitleBuilder.setMimeType("text/vtt");
                subtitleBuilder.setSelectionFlags(1);
                subtitleBuilder.setLanguage("en");
                subtitleConfigurations = List.of(subtitleBuilder.build());
            }

            int initialIndex = Util.inferContentType(uri);
            // A URL inferred as type 4 whose text contains "m3u" in any case is handled as type 2.
            if (initialIndex == 4) {
                String uriString = uri.toString().toLowerCase();
                if (uriString.contains("m3u")) {
                    initialIndex = 2;
                }
            }

            BaseMediaSource mediaSource;
            // DASH and SmoothStreaming measure bandwidth on their chunk loads and read the
            // manifest without a meter; HLS and progressive use the unmetered factory.
            switch (initialIndex) {
                case C.TYPE_DASH:
                    DashMediaSource.Factory dashMediaSourceFactory = new DashMediaSource.Factory(
                            new DefaultDashChunkSource.Factory(buildDataSourceFactory(true)),
                            buildDataSourceFactory(false)
                    );
                    androidx.media3.common.MediaItem.Builder dashBuilder = new androidx.media3.common.MediaItem.Builder();
                    dashBuilder.setUri(uri);
                    dashBuilder.setSubtitleConfigurations(ImmutableList.copyOf(subtitleConfigurations));
                    mediaSource = dashMediaSourceFactory.createMediaSource(dashBuilder.build());
                    break;
                case C.TYPE_SS:
                    SsMediaSource.Factory ssMediaSourceFactory = new SsMediaSource.Factory(
                            new DefaultSsChunkSource.Factory(buildDataSourceFactory(true)),
                            buildDataSourceFactory(false)
                    );
                    androidx.media3.common.MediaItem.Builder ssBuilder = new androidx.media3.common.MediaItem.Builder();
                    ssBuilder.setUri(uri);
                    ssBuilder.setSubtitleConfigurations(ImmutableList.copyOf(subtitleConfigurations));
                    mediaSource = ssMediaSourceFactory.createMediaSource(ssBuilder.build());
                    break;
                case C.TYPE_HLS:
                    HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(
                            buildDataSourceFactory(false)
                    );
                    androidx.media3.common.MediaItem.Builder hlsBuilder = new androidx.media3.common.MediaItem.Builder();
                    hlsBuilder.setUri(uri);
                    hlsBuilder.setSubtitleConfigurations(ImmutableList.copyOf(subtitleConfigurations));
                    mediaSource = hlsMediaSourceFactory.createMediaSource(hlsBuilder.build());
                    break;
                case C.TYPE_OTHER:
                    ProgressiveMediaSource.Factory progressiveMediaSourceFactory = new ProgressiveMediaSource.Factory(
                            buildDataSourceFactory(false),
                            new DefaultExtractorsFactory()
                    );
                    androidx.media3.common.MediaItem.Builder progressiveBuilder = new androidx.media3.common.MediaItem.Builder();
                    progressiveBuilder.setUri(uri);
                    progressiveBuilder.setSubtitleConfigurations(ImmutableList.copyOf(subtitleConfigurations));
                    mediaSource = progressiveMediaSourceFactory.createMediaSource(progressiveBuilder.build());
                    break;
                default:
                    // Any other inferred type is reported as unsupported and nothing is prepared.
                    ErrorHelper.fail(ComposeScopes.withPrefix(initialIndex, "Unsupported type: "));
                    return;
            }

            // The type factories load the media alone: the sidecar subtitles are merged in beside it,
            // parsed as they load.
            if (!subtitleConfigurations.isEmpty()) {
                // The format repeats the side configuration: WebVTT, the same selection flag and
                // English.
                Format subtitleFormat = new Format.Builder().setSampleMimeType("text/vtt").setSelectionFlags(1).setLanguage("en").build();
                ProgressiveMediaSource.Factory subtitleFactory = new ProgressiveMediaSource.Factory(buildDataSourceFactory(false),
                        () -> new Extractor[]{new SubtitleExtractor(new DefaultSubtitleParserFactory().create(subtitleFormat), subtitleFormat)});
                mediaSource = new MergingMediaSource(mediaSource, subtitleFactory.createMediaSource(androidx.media3.common.MediaItem.fromUri(entry.subtitleUrl)));
            }

            // The player starts as soon as it is prepared; non-preroll entries also seek to
            // startPositionMs, so every non-preroll entry begins at the same start time.
            if (player != null) {
                player.setMediaSource(mediaSource);
                player.prepare();
                player.setPlayWhenReady(true);
                if (!entry.preroll) {
                    ((BasePlayer) player).seekTo(startPositionMs);
                }
            }
        }
    }

    /**
     * Added to the media router only between onResume and onPause.
     */
    public class MediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteUnselected(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo, int reason) {
            // The three-argument callback is passed on to the two-argument overload, which this
            // class does not override.
            this.onRouteUnselected(mediaRouter, routeInfo);
        }

        @Override
        public void onRouteSelected(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo, int reason) {
            // Only routes whose extras carry a cast device move playback to the cast controller;
            // other routes are ignored.
            if (CastDevice.getFromBundle(routeInfo.getExtras()) != null) {
                openCastController();
            }
        }
    }

    /**
     * The one-minute "playing" log of showPlaying: the self-rescheduling tick of
     * BaseMediaActivity.PlayingLogTicker for this screen.
     */
    public class LogProgressRunnable extends BaseMediaActivity.PlayingLogTicker {
        public LogProgressRunnable() {
            super(MediaPlayerActivity.this);
        }
    }

    /**
     * A preroll entry never sets the playing flag, blocks user seeks, skips the seek to the start
     * time and is logged to analytics when it ends.
     */
    public static class MediaPlaylistEntry {
        public String url;
        public String subtitleUrl;
        public boolean preroll;
    }
}
