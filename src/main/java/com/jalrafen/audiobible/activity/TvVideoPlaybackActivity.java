/*
 * Plays one video item on a TV screen with ExoPlayer and a Leanback controls overlay, taking the
 * item and an optional rental id from the launching intent. onCreate binds the views and shows an
 * optional placeholder image, onResume builds the player, and the first STATE_READY callback seeks
 * to the saved position, collects subtitle languages, builds the control row and starts playback.
 * Play and pause requests from keys, audio focus and the lifecycle all go through togglePlayback,
 * while playerReady, focusLost and the two resume flags record what to restore later. Two
 * main-thread handlers split the timed work: handler runs the 100 ms position updater and is
 * cleared on every pause, while mainHandler holds the live-stream time limit.
 */
package com.jalrafen.audiobible.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.IntentCompat;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;
import androidx.viewbinding.ViewBindings;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.databinding.ActivityTvVideoPlaybackBinding;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.util.ThreadUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.dortefen.lcmbible.R;

import unnamed.ActivityClickListener;
import unnamed.ViewBindingErrors;
import unnamed.AdapterUpdateListener;
import unnamed.LoginTask;
import unnamed.PlaybackRunnable;

public class TvVideoPlaybackActivity extends TvMediaPlaybackActivity implements Player.Listener {
    public static final int DEFAULT_INDEX = 0;

    /**
     * Holds only the delayed live-stream limit task, so pausing, which clears handler, does not
     * cancel that limit; it is cleared in onStop when finishing.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MediaItem mediaItem;

    public ActivityTvVideoPlaybackBinding binding;
    public ExoPlayer player;
    public PlaybackSupportFragment controlsFragment;
    public PlaybackControlsRow controlsRow;
    public ArrayObjectAdapter rowAdapter;
    public PlaybackControlsRow.PlayPauseAction playPauseAction;
    public PlaybackControlsRow.RewindAction rewindAction;
    public PlaybackControlsRow.FastForwardAction fastForwardAction;
    public PlaybackControlsRow.ClosedCaptioningAction closedCaptioningAction;
    /**
     * Language codes of the first subtitle track group found at first ready, in track order; an
     * entry can be null when a track has no language. It is recreated empty by each full
     * initializePlayer, so the list is never null once the player exists.
     */
    public ArrayList subtitleTrackNames;
    public int selectedSubtitleIndex;
    /**
     * Carries only the PositionUpdater chain, so togglePlayback and onPlayWhenReadyChanged can
     * stop position updates with removeCallbacksAndMessages(null) without touching other work.
     */
    public Handler handler;

    /**
     * Set on the first STATE_READY after a player is built and cleared when a player is built, at
     * STATE_ENDED and on release; it gates first-time setup, toggle keys and error handling.
     */
    public boolean playerReady;
    /**
     * While true, togglePlayback returns at once, so nothing can start playback without audio
     * focus.
     */
    public boolean focusLost;
    /**
     * Set by onPause only when it paused active playback, and consumed once by onResume to start
     * playback again.
     */
    public boolean resumeOnResume;
    /**
     * Set by onAudioFocusLost only when it paused active playback; onAudioFocusGained uses it and
     * always clears it.
     */
    public boolean resumeOnFocusGain;
    /**
     * True only when the intent carries a non-empty rentalId; cleared on the first ready state and
     * set again if the rental call reports an error.
     */
    public boolean needsRentalCheck;
    public String rentalId;
    /**
     * Limits the 404/410 source retry to one attempt until the player reaches STATE_READY again,
     * which clears it.
     */
    private boolean sourceRetried;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w(getClass().toString(), "*******  onCreate");
        // The layout is inflated without a parent, and the root view is later cast to
        // RelativeLayout and passed to setContentView.
        View view = getLayoutInflater().inflate(R.layout.activity_tv_video_playback, null, false);

        // bind the required views, reporting the first one that is missing
        int viewId = R.id.tv_video_playback_loading_indicator;
        // viewId is updated before each lookup, so when a lookup returns null it still names the
        // view that failed, and the message at the end reports that resource name.
        ProgressBar loadingIndicator = (ProgressBar) ViewBindings.findChildViewById(view, viewId);
        if (loadingIndicator != null) {
            viewId = R.id.tv_video_playback_placeholder_image_view;
            ImageView placeholderImageView = (ImageView) ViewBindings.findChildViewById(view, viewId);
            if (placeholderImageView != null) {
                viewId = R.id.tv_video_playback_subtitle_layout;
                SubtitleView subtitleLayout = (SubtitleView) ViewBindings.findChildViewById(view, viewId);
                if (subtitleLayout != null) {
                    viewId = R.id.tv_video_playback_surface_view;
                    SurfaceView surfaceView = (SurfaceView) ViewBindings.findChildViewById(view, viewId);
                    if (surfaceView != null) {
                        RelativeLayout root = (RelativeLayout) view;
                        // Only reached when all four views were found; every other path falls
                        // through to the failure call at the end of the method.
                        binding = new ActivityTvVideoPlaybackBinding(root, loadingIndicator, placeholderImageView,
                                subtitleLayout, surfaceView);
                        setContentView(root);

                        // Without a media item there is nothing to play, so the activity finishes
                        // before any player, handler or fragment setup happens.
                        mediaItem = (MediaItem) IntentCompat.getParcelableExtra(getIntent(), "mediaItem", MediaItem.class);
                        if (mediaItem == null) {
                            finish();
                            return;
                        }
                        rentalId = getIntent().getStringExtra("rentalId");
                        // Example: a null or empty rentalId extra gives false, while any non-empty
                        // value makes the first ready state run the rental step.
                        needsRentalCheck = rentalId != null && rentalId.length() > 0;
                        handler = new Handler(Looper.getMainLooper());

                        // get controls fragment
                        screenName = "TV Video Player";
                        // mediaId falls back to the URL when the name is null or empty, and is
                        // used later as the label of the analytics start event.
                        mediaId = mediaItem.name != null && !mediaItem.name.isEmpty() ? mediaItem.name : mediaItem.url;
                        controlsFragment = (PlaybackSupportFragment) getSupportFragmentManager().findFragmentById(R.id.tv_video_playback_controls_fragment);
                        if (controlsFragment != null) {
                            controlsFragment.setBackgroundType(2);
                            // Auto-hide stays off while loading so the overlay does not vanish
                            // before the control row exists; it is turned on at the end of the
                            // first ready setup.
                            controlsFragment.setControlsOverlayAutoHideEnabled(false);
                        }

                        // set placeholder image
                        if (!TextUtils.isEmpty(mediaItem.imageUrl)) {
                            RequestBuilder builder = (RequestBuilder) Glide.with(this).load(mediaItem.imageUrl)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .transform(new CenterCrop());
                            // The request is sized by PlaceholderTarget and its result is shown in
                            // the placeholder image view once Glide delivers it.
                            builder.into(new PlaceholderTarget(this));

                            // set a transparent view so we don't see the surface view,
                            // then switch over to image view when player is ready
                            binding.tvVideoPlaybackPlaceholderImageView.setVisibility(View.INVISIBLE);
                            return;
                        }
                        // GONE, as opposed to INVISIBLE, records that no placeholder image exists;
                        // onPlayerError checks this to decide whether an early error means the
                        // stream is not broadcasting yet.
                        binding.tvVideoPlaybackPlaceholderImageView.setVisibility(View.GONE);
                        return;
                    }
                }
            }
        }
        // Reached only when one of the four required views is absent; viewId still holds the ID of
        // that view.
        ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(viewId)));
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Log.w(getClass().toString(), "*******  onKeyDown: " + keyCode + " " + event);
        // Toggle keys are checked first, so PLAY, PAUSE and PLAY_PAUSE never reach the seek
        // branches or the superclass while the player is ready and the key matches the current
        // state.
        if (isPlaybackToggleKey(keyCode)) {
            togglePlayback();
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            // FF 10 secs
            if (isPlayerReady()) {
                // Seeks only when the item is seekable; example: at 65,000 ms the player seeks to
                // 75,000 ms. On a live stream the key is still consumed but does nothing.
                player.seekTo((int) player.getCurrentPosition() + 10000);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            // RW 10 secs
            if (isPlayerReady()) {
                // Example: at 65,000 ms this seeks to 55,000 ms; like fast forward it is ignored
                // unless isPlayerReady is true.
                player.seekTo((int) player.getCurrentPosition() - 10000);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
        Log.w(getClass().toString(), "*******  onKeyUp: " + keyCode + " " + event.toString());
        // Consumes the release of the same media keys handled in onKeyDown, so the key-up events
        // for those keys do not reach the superclass.
        return isPlaybackToggleKey(keyCode) || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onPause() {
        super.onPause();

        Log.w(getClass().toString(), "*******  onPause");

        // Before the first ready state there is no position worth saving, so loading is simply
        // stopped; onResume then calls togglePlayback only if resumeOnResume was set.
        if (!playerReady) {
            // no player active
            player.stop();
        } else {
            // pause if playing
            if (player.getPlayWhenReady()) {
                // Calling togglePlayback rather than setPlayWhenReady keeps the play/pause icon
                // and overlay auto-hide in step with the player.
                togglePlayback();

                // keep flag so on resume, we resume playback
                resumeOnResume = true;
            }

            // save position, or -1 if not seekable
            savePosition(isPlayerReady() && player.getPlaybackState() != Player.STATE_ENDED ? (int) player.getCurrentPosition() : -1);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        Log.w(getClass().toString(), "*******  onResume");
        // Player is null on the first resume and after onStop released it while finishing, so a
        // fresh player is built and media is loaded again.
        if (player == null) {
            initializePlayer(false);
        } else {
            if (resumeOnResume) {
                resumeOnResume = false;
                togglePlayback();
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        Log.w(getClass().toString(), "*******  onStop");

        // Only a finishing activity releases the player; a plain stop keeps it so onResume can
        // continue with the same instance.
        if (isFinishing() && player != null) {
            // clean up when finishing
            player.setPlayWhenReady(false);

            // Both handlers are cleared before release so neither the position updater nor the
            // live-limit task runs against a released or null player.
            handler.removeCallbacksAndMessages(null);
            mainHandler.removeCallbacksAndMessages(null);

            playerReady = false;
            if (player != null) {
                player.release();
                player = null;
            }
            playerReady = false;
        }
    }

    @Override
    public final void onAudioFocusGained() {
        super.onAudioFocusGained();

        Log.w(getClass().toString(), "*******  onAudioFocusGained");
        // The flag is cleared before the toggle, because togglePlayback returns early while
        // focusLost is true and would otherwise ignore the resume.
        focusLost = false;

        // resume playback if needed
        if (resumeOnFocusGain) {
            togglePlayback();
        }
        resumeOnFocusGain = false;
    }

    @Override
    public final void onAudioFocusLost() {
        super.onAudioFocusLost();

        Log.w(getClass().toString(), "*******  onAudioFocusLost");

        // pause playback
        if (playerReady && player.getPlayWhenReady()) {
            // if playing, pause
            togglePlayback();

            // flag so we resume when regaining audio focus
            resumeOnFocusGain = true;
        }

        // set flag so playback toggling attempts are no-ops
        focusLost = true;
    }

    @Override
    public final void onPlaybackStateChanged(final int playbackState) {
        String stateStr;
        switch (playbackState) {
            case Player.STATE_IDLE:
                stateStr = "idle";
                break;

            case Player.STATE_BUFFERING:
                // show loading indicator
                binding.tvVideoPlaybackLoadingIndicator.setVisibility(View.VISIBLE);
                stateStr = "buffering";
                break;

            case Player.STATE_READY:
                // Reaching ready means the source loaded, so a later 404 or 410 error is allowed
                // one new retry.
                sourceRetried = false;
                // hide loading indicator
                binding.tvVideoPlaybackLoadingIndicator.setVisibility(View.GONE);

                // Everything in this block runs once per player instance, because initializePlayer
                // clears playerReady only when it builds a new player.
                if (!playerReady) {
                    // on first load, initialize the AV player before showing it
                    playerReady = true;

                    binding.tvVideoPlaybackLoadingIndicator.setVisibility(View.GONE);
                    binding.tvVideoPlaybackPlaceholderImageView.setVisibility(View.GONE);

                    // start the player at the saved position
                    player.seekTo(savedPosition);

                    // get subtitle language(s)
                    Iterator iterator = player.getCurrentTracks().getGroups().iterator();
                    while (iterator.hasNext()) {
                        final Tracks.Group group = (Tracks.Group) iterator.next();
                        if (group.getMediaTrackGroup().type == 3) {
                            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                                subtitleTrackNames.add(group.getTrackFormat(trackIndex).language);
                            }
                            break;
                        }
                    }

                    // check if this is a live stream
                    if (player.getDuration() <= 0) {
                        // see if time limit set
                        int timeout = AppSettings.Companion.getInt("liveStreamTimeout", 2);
                        if (timeout > 0) {
                            // limit play on live stream
                            mainHandler.postDelayed(new PlaybackRunnable(this, (byte) 1), timeout * 60000L);
                        }
                    }

                    DescriptionPresenter descriptionPresenter = new DescriptionPresenter();
                    PlaybackControlsRowPresenter controlsPresenter = new ControlsRowPresenter(this, descriptionPresenter);
                    // The click listener receives the actions of this row; the controls presenter
                    // wraps descriptionPresenter, which renders the row title.
                    controlsPresenter.setOnActionClickedListener(new AdapterUpdateListener(this, (byte) 21));
                    ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(controlsPresenter);
                    // The row item is the media name, which DescriptionPresenter casts to String
                    // and shows as the title.
                    controlsRow = new PlaybackControlsRow(mediaItem.name);
                    controlsRow.setImageDrawable(getDrawable(R.drawable.ic_tv_video_playback_thumbnail_placeholder));
                    ControlButtonPresenterSelector presenterSelector = new ControlButtonPresenterSelector();
                    rowAdapter = new ArrayObjectAdapter(presenterSelector);
                    // Rewind and fast forward are added only for seekable items, so live streams
                    // show just play/pause and possibly captions.
                    if (isPlayerReady()) {
                        rewindAction = new PlaybackControlsRow.RewindAction(this);
                        rowAdapter.add(rewindAction);
                    }
                    playPauseAction = new PlaybackControlsRow.PlayPauseAction(this);
                    rowAdapter.add(playPauseAction);
                    if (isPlayerReady()) {
                        fastForwardAction = new PlaybackControlsRow.FastForwardAction(this);
                        rowAdapter.add(fastForwardAction);
                    }

                    // add CC action if supported
                    if (subtitleTrackNames.size() > 0) {
                        TypedValue outTypedValue = new TypedValue();
                        // The no-theme highlight colour is the fallback, replaced by the theme
                        // attribute when the current theme defines it.
                        int playbackControlsIconHighlightColor = getResources().getColor(R.color.lb_playback_icon_highlight_no_theme);
                        if (getTheme().resolveAttribute(R.attr.playbackControlsIconHighlightColor, outTypedValue, true)) {
                            playbackControlsIconHighlightColor = outTypedValue.data;
                        }

                        closedCaptioningAction = new PlaybackControlsRow.ClosedCaptioningAction(this);
                        final BitmapDrawable closedCaptioningOffDrawable = (BitmapDrawable) closedCaptioningAction.getDrawable(0);
                        Resources resources = getResources();
                        // A mutable copy of the caption icon bitmap is drawn over with a SRC_ATOP
                        // colour filter, producing a tinted version that serves as the second
                        // state of the action.
                        Bitmap closedCaptioningOnBitmap = closedCaptioningOffDrawable.getBitmap().copy(closedCaptioningOffDrawable.getBitmap().getConfig(), true);
                        Canvas canvas = new Canvas(closedCaptioningOnBitmap);
                        Paint paint = new Paint();
                        paint.setColorFilter(new PorterDuffColorFilter(playbackControlsIconHighlightColor, PorterDuff.Mode.SRC_ATOP));
                        canvas.drawBitmap(closedCaptioningOffDrawable.getBitmap(), 0f, 0f, paint);
                        closedCaptioningAction.setDrawables(new Drawable[]{closedCaptioningOffDrawable, new BitmapDrawable(resources,
                                closedCaptioningOnBitmap)});
                        // Index 0 selects the untinted drawable and the first label, matching
                        // captions being off at start.
                        closedCaptioningAction.setIndex(0);
                        closedCaptioningAction.setLabels(new String[]{getString(R.string.lb_playback_controls_closed_captioning_enable),
                                getString(R.string.lb_playback_controls_closed_captioning_disable)});
                        closedCaptioningAction.setIndex(0);
                        rowAdapter.add(closedCaptioningAction);

                        // turn off CC initially
                        setSubtitleLanguage(null);
                    }

                    // initialize row controls
                    controlsRow.setPrimaryActionsAdapter(rowAdapter);
                    controlsRow.setSecondaryActionsAdapter(new ArrayObjectAdapter(presenterSelector));
                    rowsAdapter.add(controlsRow);
                    // controlsFragment is assumed non-null here, although onCreate checked it
                    // before use.
                    controlsFragment.setAdapter(rowsAdapter);

                    // set duration only if seekable
                    if (isPlayerReady()) {
                        // Duration is cast to int milliseconds for the row; live items leave it
                        // unset so no progress total is shown.
                        controlsRow.setDuration((int) player.getDuration());
                    }

                    controlsFragment.setControlsOverlayAutoHideEnabled(true);

                    // log analytics event
                    if (!playbackCompleted) {
                        playbackCompleted = true;
                        AnalyticsTracker.getInstance().logEvent(0L, "media player", "start", mediaId);
                    }

                    // start playing automatically
                    player.setPlayWhenReady(true);
                }

                // finalize rental if needed
                if (needsRentalCheck) {
                    needsRentalCheck = false;

                    LoginManager manager = LoginManager.getInstance();
                    RentalCheckCallback callback = new RentalCheckCallback(this);
                    if (NetworkUtils.isNetworkAvailable() && manager.isLoggedIn()) {
                        ManagerHelper.execute(new LoginTask(manager, rentalId, callback, (byte) 2), false);
                    } else {
                        // Without network or a logged-in user, the rental is stored as pending
                        // together with the current time in milliseconds instead of being sent
                        // now.
                        LoginManager.savePendingRental(System.currentTimeMillis(), rentalId);
                    }
                }
                stateStr = "ready";
                break;

            case Player.STATE_ENDED:
                playerReady = false;
                // Saving 0 means the next playback of this item starts from the beginning.
                savePosition(0);
                finish(); // done
                stateStr = "ended";
                break;

            default:
                stateStr = "unknown";
                break;
        }

        Log.i(getClass().toString(), "Player onStateChanged: " + stateStr);
    }

    @Override
    public final void onPlayerError(final PlaybackException error) {
        Log.e(getClass().toString(), "Media error: " + error.getErrorCodeName() + " : " + error.getMessage());

        // ignore errors if waiting for live stream to start
        if (!playerReady && binding.tvVideoPlaybackPlaceholderImageView.getVisibility() != View.GONE) {
            // hide loading indicator and show placeholder image
            binding.tvVideoPlaybackLoadingIndicator.setVisibility(View.INVISIBLE);
            binding.tvVideoPlaybackPlaceholderImageView.setVisibility(View.VISIBLE);

            Log.w(getClass().toString(), "Assuming stream not broadcasting.");
        } else if (playerReady && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // resume playback
            Log.w(getClass().toString(), "Attempting to resume playback");
            initializePlayer(true);
        } else if (!sourceRetried && error instanceof ExoPlaybackException playbackError && playbackError.type == ExoPlaybackException.TYPE_SOURCE &&
                playbackError.getSourceException() instanceof HttpDataSource.InvalidResponseCodeException
                && (((HttpDataSource.InvalidResponseCodeException) playbackError.getSourceException()).responseCode == HttpURLConnection.HTTP_NOT_FOUND ||
                ((HttpDataSource.InvalidResponseCodeException) playbackError.getSourceException()).responseCode == HttpURLConnection.HTTP_GONE)) {
            // retry playback
            Log.w(getClass().toString(), "Attempting to retry playback");
            sourceRetried = true;
            player.prepare();
        } else {
            // show generic error
            showErrorDialog(getString(R.string.playback_error), new ActivityClickListener(this, (byte) 14));
        }
    }

    @Override
    public final void onPlayWhenReadyChanged(final boolean playing, final int reason) {
        if (playing) {
            isPlaying = true;
            // The minute ticker is created once; later play events reuse it, and its first run is
            // 60,000 ms after playback first starts.
            if (progressTicker == null) {
                // periodically save the playback position
                progressTicker = new TvMediaPlaybackActivity.PlaybackMinuteTicker(this);
                playbackHandler.postDelayed(progressTicker, 60000L);
            }
            playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
            if (isPlayerReady()) {
                // The position updater starts 100 ms after play and only for seekable items, since
                // live items have no progress to show.
                handler.postDelayed(new PositionUpdater(this), 100L);
            }
            return;
        }
        playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
        // Removing every callback on handler stops the PositionUpdater chain; the live-limit task
        // lives on mainHandler and survives pauses.
        handler.removeCallbacksAndMessages(null);
        isPlaying = false;
    }

    @Override
    public final void onCues(final CueGroup cueGroup) {
        // Cues from the enabled text track are handed directly to the subtitle view; with text
        // tracks disabled the player sends no new cues.
        binding.tvVideoPlaybackSubtitleLayout.setCues(cueGroup.cues);
    }

    @Override
    public final void onShuffleModeEnabledChanged(final boolean value) {
    }

    @Override
    public final void onRepeatModeChanged(final int value) {
    }

    public final void initializePlayer(final boolean seekToLive) {
        // create a new player unless resuming the existing one
        if (player == null || !seekToLive) {
            if (player != null) {
                player.release();
                player = null;
            }

            // not ready
            playerReady = false;

            // restore saved values
            restorePosition();

            // create renderers factory
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

            // reset flags
            subtitleTrackNames = new ArrayList<>();
            selectedSubtitleIndex = 0;

            player = new ExoPlayer.Builder(this, renderersFactory).build();
            player.addListener(this);
            // Playback begins only after the first ready state finishes its setup and sets
            // playWhenReady to true.
            player.setPlayWhenReady(false); // don't start playing automatically
            player.setVideoSurfaceView(binding.tvVideoPlaybackSurfaceView);
        }

        // load media on background thread
        ThreadUtils.executeInBackground(new PlaybackRunnable(this, (byte) 0));
    }

    public final void setSubtitleLanguage(final String language) {
        // A null language disables track type 3 and clears the preferred text language; a non-null
        // code enables that type and prefers the given language.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(3, language == null).setPreferredTextLanguage(language).build());
    }

    // true when playback is ready, not live and has a known duration (seekable)
    public final boolean isPlayerReady() {
        // Example: a live stream, or any item whose duration is zero, negative or unknown, returns
        // false even when playerReady is true.
        return playerReady && !player.isCurrentMediaItemLive() && player.getDuration() > 0L;
    }

    public final boolean isPlaybackToggleKey(final int keyCode) {
        Log.w(getClass().toString(), "*******  isPlaybackToggleKey: " + keyCode);

        // PLAY counts only while paused and PAUSE only while playing, PLAY_PAUSE counts in both
        // states, and none count before the first ready state.
        return playerReady && ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && !player.getPlayWhenReady()) ||
                (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && player.getPlayWhenReady()) ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    public final void togglePlayback() {
        // ignore if audio focus lost
        if (focusLost) {
            return;
        }

        int index;
        // The branch follows playWhenReady rather than the actual playback state, so a player that
        // is still buffering counts as playing.
        if (!player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
            playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
            // Auto-hide is on while playing and off while paused, so the overlay stays visible for
            // a paused video.
            controlsFragment.setControlsOverlayAutoHideEnabled(true);

            if (isPlayerReady()) {
                handler.postDelayed(new PositionUpdater(this), 100);
            }
        } else {
            player.setPlayWhenReady(false);
            playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
            controlsFragment.setControlsOverlayAutoHideEnabled(false);
            handler.removeCallbacksAndMessages(null);
        }
        // Only the play/pause slot is marked changed, so the row redraws that icon after its index
        // changed.
        index = rowAdapter.indexOf(playPauseAction);
        rowAdapter.notifyArrayItemRangeChanged(index, 1);
    }

    /**
     * Result handler for the rental task started at the first ready state; a success needs no
     * further work here.
     */
    static final class RentalCheckCallback implements ManagerHelper.CallbackUIWithResult {
        public final TvVideoPlaybackActivity activity;

        public RentalCheckCallback(final TvVideoPlaybackActivity tvVideoPlaybackActivity) {
            activity = tvVideoPlaybackActivity;
        }

        @Override
        public void onError(final int i, final String s) {
            // try again next time
            activity.needsRentalCheck = true;
        }

        @Override
        public void onSuccess(final Object result) {
        }
    }

    static final class PlaceholderTarget extends CustomTarget {
        public final TvVideoPlaybackActivity activity;

        public PlaceholderTarget(final TvVideoPlaybackActivity tvVideoPlaybackActivity) {
            // Requests the image at 1920 by 1080 pixels, and the CenterCrop transform fills that
            // size.
            super(1920, 1080);
            this.activity = tvVideoPlaybackActivity;
        }

        @Override
        public void onLoadCleared(final Drawable drawable) {
            // When Glide clears the load, the image view switches to the drawable supplied here,
            // which can be null, so it stops showing the released resource.
            this.activity.binding.tvVideoPlaybackPlaceholderImageView.setImageDrawable(drawable);
        }

        @Override
        public void onResourceReady(final Object resource, final Transition transition) {
            // The request was built from a load call, so the delivered resource is a Drawable.
            final Drawable resource2 = (Drawable) resource;
            this.activity.binding.tvVideoPlaybackPlaceholderImageView.setImageDrawable(resource2);
        }
    }

    static final class PositionUpdater implements Runnable {
        public final TvVideoPlaybackActivity activity;

        public PositionUpdater(final TvVideoPlaybackActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            final TvVideoPlaybackActivity activity = this.activity;
            // currentMediaItemIndex holds the playback position in milliseconds, not a media item
            // index.
            final long currentMediaItemIndex = activity.player.getCurrentPosition();
            activity.controlsRow.setCurrentPosition((int) currentMediaItemIndex);
            // The next run is posted before the finish check, so the chain keeps going until a
            // pause or onStop clears handler.
            activity.handler.postDelayed(this, 100L);
            // if pending position and over saved, done
            final long pendingPosition = activity.pendingPosition;
            // Example: with savedPosition 30,000 and pendingPosition 600,000, the activity saves 0
            // and finishes once the position reaches 600,000; a pendingPosition of 0 or one not
            // beyond savedPosition never triggers this.
            if (pendingPosition > 0L && pendingPosition > activity.savedPosition && currentMediaItemIndex >= pendingPosition) {
                activity.savePosition(0L);
                activity.finish();
            }
        }
    }

    static final class DescriptionPresenter extends AbstractDetailsDescriptionPresenter {
        @Override
        public final void onBindDescription(final ViewHolder viewHolder, final Object o) {
            // The bound item is the controls row item, which is the media name string passed when
            // the row is built.
            viewHolder.getTitle().setText((String) o);
        }
    }

    static final class ControlsRowPresenter extends PlaybackControlsRowPresenter {
        public final TvVideoPlaybackActivity activity;
        
        public ControlsRowPresenter(final TvVideoPlaybackActivity activity, final Presenter presenter) {
            super((AbstractDetailsDescriptionPresenter)presenter);
            this.activity = activity;
        }
        
        @Override
        protected final void onRowViewAttachedToWindow(final RowPresenter.ViewHolder viewHolder) {
            super.onRowViewAttachedToWindow(viewHolder);
            // hide current time when not seekable
            if (!this.activity.isPlayerReady()) {
                // The current time view is looked up through the activity and hidden for live
                // items, matching the unset duration on the row.
                this.activity.findViewById(R.id.current_time).setVisibility(View.INVISIBLE);
            }
        }
    }
}
