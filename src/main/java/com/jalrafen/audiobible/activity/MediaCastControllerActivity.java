/*
 * Drives playback of one media item on a cast device and shows its progress. onCreate builds a
 * MediaItem from the intent, either as a parcelable or from URL extras whose video scheme can
 * carry start and end times. It then hands the item and start offset to CastManager, which reports
 * back through the MediaCastCallbacks methods. After onMediaLoaded, updateProgress polls every 250
 * ms through the weak handler, keeping the seek bar in step and finishing at the end time;
 * dragging the seek bar suspends polling until release. The route callback is registered only
 * while resumed, and losing the route closes the screen unless an error is showing.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.IntentCompat;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.cast.MediaCastCallbacks;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.databinding.ActivityMediaCastControllerBinding;
import com.jalrafen.audiobible.databinding.ActivityMediaPlayerControlPanelBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.InsetsHelper;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.util.WeakHandler;
import com.jalrafen.audiobible.view.FixedWebView;
import com.google.android.gms.cast.CastMediaControlIntent;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.ControlClickListener;
import unnamed.DialogOkListener;
import unnamed.ViewBindingErrors;

public class MediaCastControllerActivity extends BaseActivity implements MediaCastCallbacks,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Message code for the self-rescheduling progress poll; onPause, drag start and updateProgress
     * itself remove pending ones by this code.
     */
    public static final int UPDATE_PROGRESS_WHAT = 0;

    public final Logger logger = LoggerFactory.getLogger(MediaCastControllerActivity.class);
    public final CastManager castManager = Managers.get(CastManager.class);
    public final Handler handler = new MediaPlayerHandler(this);
    public ActivityMediaCastControllerBinding binding;
    public ActivityMediaPlayerControlPanelBinding controlPanelBinding;

    public SeekBar seekBar;
    public TextView positionText, durationText;
    public ImageButton playPauseButton, captionsButton;
    public MediaRouter mediaRouter;
    public MediaRouteSelector mediaRouteSelector;
    public MediaRouter.Callback mediaRouterCallback;

    /**
     * Milliseconds. After onCreate, endPosition is either greater than startPosition or
     * non-positive, and a non-positive value means there is no end limit.
     */
    public long startPosition, endPosition;

    /**
     * isConnected is set once media has loaded and lets onResume restart polling; hasError stops
     * route loss from closing the screen while the error dialog is up.
     */
    public boolean isLive, isConnected, isPlaying, isSeeking, hasError;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base class already finished the activity, nothing is built.
        if (isFinishing()) return;

        final View view = getLayoutInflater().inflate(R.layout.activity_media_cast_controller, null, false);

        // A missing view is reported and setup stops, leaving binding and the controls unset.
        final ProgressBar progressBar = ViewBindings.findChildViewById(view, R.id.media_player_loading_indicator);
        if (progressBar == null) {
            ViewBindingErrors.reportMissingView("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.media_player_loading_indicator)));
            return;
        }

        final FixedWebView placeholder = ViewBindings.findChildViewById(view, R.id.media_player_placeholder);
        if (placeholder == null) {
            ViewBindingErrors.reportMissingView("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.media_player_placeholder)));
            return;
        }

        final FrameLayout rootLayout = (FrameLayout) view;
        binding = new ActivityMediaCastControllerBinding(rootLayout, progressBar);
        setContentView(rootLayout);

        // The control panel is an included layout, so it is bound separately from the root
        // binding.
        controlPanelBinding = ActivityMediaPlayerControlPanelBinding.bind(
                binding.rootLayout.findViewById(R.id.media_player_control_panel)
        );

        final Intent intent = getIntent();
        final String placeHolderUrl = intent.getStringExtra("placeHolderURL");
        final String placeHolderImageUrl = intent.getStringExtra("placeHolderImageURL");
        isLive = intent.getBooleanExtra("liveFeed", false);

        // A parcelable item takes precedence; the URL extras are read only when it is absent.
        MediaItem mediaItem = IntentCompat.getParcelableExtra(getIntent(), "mediaItem", MediaItem.class);

        if (mediaItem == null) {
            // Fall back to separate video or audio intent extras.
            final String mediaTitle = intent.getStringExtra("mediaTitle");
            String mediaUrl;
            MediaItem.MediaType mediaType;

            if (intent.hasExtra("videoURL")) {
                mediaType = MediaItem.MediaType.VIDEO;
                mediaUrl = intent.getStringExtra("videoURL");

                // Format: video://start[,end][:...]/path, or videos:// for https
                if (mediaUrl.startsWith("video")) {
                    String secureSchema;
                    if (mediaUrl.startsWith("videos://")) {
                        mediaUrl = mediaUrl.replace("videos://", "");
                        secureSchema = "https://";
                    } else {
                        mediaUrl = mediaUrl.replace("video://", "");
                        secureSchema = "http://";
                    }

                    String times = mediaUrl.substring(0, mediaUrl.indexOf("/"));
                    int colonIndex = times.indexOf(":");
                    if (colonIndex > -1) {
                        times = times.substring(0, colonIndex);
                    }

                    String[] timeArray = times.split(",");
                    if (timeArray.length == 2) {
                        startPosition = Long.parseLong(timeArray[0]) * 1000;
                        endPosition = Long.parseLong(timeArray[1]) * 1000;
                    } else {
                        startPosition = Long.parseLong(timeArray[0]) * 1000;
                    }

                    mediaUrl = mediaUrl.substring(mediaUrl.indexOf("/") + 1);
                    mediaUrl = secureSchema + mediaUrl;
                }
            } else if (intent.hasExtra("audioURL")) {
                mediaType = MediaItem.MediaType.AUDIO;
                mediaUrl = intent.getStringExtra("audioURL");
            } else {
                mediaUrl = null;
                mediaType = null;
            }

            // With neither URL extra the item stays null, and the check below finishes the
            // activity.
            if (mediaType != null) {
                mediaItem = new MediaItem();
                mediaItem.mediaType = mediaType;
                mediaItem.name = mediaTitle;
                mediaItem.url = mediaUrl;
            }
        }

        if (mediaItem == null) {
            finish();
            return;
        }

        // The startTime and endTime extras are in seconds and apply only when the video URL set no
        // time; a negative start is clamped to 0.
        if (startPosition == 0) {
            startPosition = Math.max(intent.getIntExtra("startTime", 0) * 1000, 0);
        }

        if (endPosition == 0) {
            endPosition = intent.getIntExtra("endTime", 0) * 1000L;
        }

        // An end at or before the start, including the default 0, becomes -1. For example, start
        // 30000 with end 20000 gives -1, so playback runs to the end.
        if (endPosition >= 0 && endPosition <= startPosition) {
            endPosition = -1;
            logger.warn("end time < start time, setting to -1.");
        }

        InsetsHelper.applyInsets(controlPanelBinding.rootLayout, false, true);

        controlPanelBinding.titleText.setText(mediaItem.name);

        seekBar = controlPanelBinding.seekBar;
        seekBar.setOnSeekBarChangeListener(this);

        positionText = controlPanelBinding.currentTimeText;
        durationText = controlPanelBinding.totalTimeText;

        playPauseButton = controlPanelBinding.playButton;
        playPauseButton.setOnClickListener(new ControlClickListener(this, (byte) 0));

        captionsButton = controlPanelBinding.subtitlesButton;
        captionsButton.setOnClickListener(new ControlClickListener(this, (byte) 1));

        final MediaRouteButton castButton = controlPanelBinding.castButton;

        // Without cast support no router is created, which is why onResume and onPause check
        // mediaRouter for null.
        if (castManager.isCastingSupported()) {
            mediaRouter = MediaRouter.getInstance(getApplicationContext());

            MediaRouteSelector.Builder mediaRouteSelectorBuilder = new MediaRouteSelector.Builder();
            mediaRouteSelectorBuilder.addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"));
            mediaRouteSelector = mediaRouteSelectorBuilder.build();
            mediaRouterCallback = new MediaRouterCallback();
            castButton.setRouteSelector(mediaRouteSelector);
            castButton.setVisibility(View.VISIBLE);
        } else {
            castButton.setVisibility(View.GONE);
        }

        castManager.setMediaIsLive(isLive);
        final long startPosition = this.startPosition;
        // The placeHolderURL extra wins when non-empty; otherwise the image URL is used, even if
        // it is null.
        final String imageUrl = !TextUtils.isEmpty(placeHolderUrl) ? placeHolderUrl : placeHolderImageUrl;
        castManager.setMedia(mediaItem, startPosition, imageUrl, this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Leaving the screen stops remote playback as well.
        castManager.stopMedia();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Without cast support onCreate sets up no router.
        if (mediaRouter != null)
            mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        // Progress polling, stopped in onPause, starts again if the media has loaded.
        if (isConnected) updateProgress();
    }

    @Override
    public final void onPause() {
        // Discovery is requested only while visible, and polling is halted so no update runs while
        // paused.
        if (mediaRouter != null)
            mediaRouter.removeCallback(mediaRouterCallback);
        super.onPause();

        handler.removeMessages(UPDATE_PROGRESS_WHAT);
    }

    @Override
    public final void onPlaying() {
        isPlaying = true;
        playPauseButton.setImageResource(R.drawable.ic_pause);
    }

    @Override
    public final void onPaused() {
        isPlaying = false;
        playPauseButton.setImageResource(R.drawable.ic_play);
    }

    @Override
    public final void onPlaybackFinished() {
        // Clearing isConnected keeps onResume from restarting the poll for finished media.
        isConnected = false;
        finish();
    }

    @Override
    public final void onMediaLoaded() {
        // Polling starts only here, because position and duration are not meaningful before the
        // media loads.
        isConnected = true;
        binding.progressBar.setVisibility(View.INVISIBLE);
        captionsButton.setVisibility(castManager.hasCaptions() ? View.VISIBLE : View.GONE);
        updateProgress();
    }

    @Override
    public final void onError() {
        // hasError is set before ending the session, so a route unselection that the session end
        // may cause does not finish the activity behind the dialog.
        hasError = true;
        castManager.endSession();
        new AlertDialog.Builder(this)
                .setTitle(R.string.playback_error)
                .setMessage(R.string.video_playback_error_message)
                .setPositiveButton(R.string.ok, new DialogOkListener(this, (byte) 2))
                .setCancelable(false)
                .show();
    }

    public final void updateProgress() {
        // Removing any pending poll first keeps at most one scheduled at a time, even when this is
        // called from several places.
        handler.removeMessages(UPDATE_PROGRESS_WHAT);

        final CastManager manager = castManager;
        final long duration = manager.getMediaDuration();

        // While the user drags, only the label follows the thumb and no new poll is scheduled;
        // onStopTrackingTouch restarts it.
        if (!isSeeking) {
            final long position = manager.getMediaPosition();
            positionText.setText(TimeUtils.formatTime(position, true));
            // Live streams and media of unknown duration cannot be seeked
            if (isLive || duration == -9223372036854775807L) {
                seekBar.setEnabled(false);
            } else {
                durationText.setText(TimeUtils.formatTime(duration, true));
                // The bar's range is the media duration, so its progress uses the same units as
                // getMediaPosition and can be passed straight back to setMediaPosition.
                seekBar.setMax((int) duration);
                seekBar.setProgress((int) position);

                // Stop once the requested end time has been reached
                if(endPosition > 0 && endPosition > startPosition && position >= endPosition){
                    finish();
                }
            }
            // No further poll is queued once finishing has begun.
            if (!isFinishing()) handler.sendEmptyMessageDelayed(UPDATE_PROGRESS_WHAT, 250);
        } else positionText.setText(TimeUtils.formatTime(seekBar.getProgress(), true));
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
        isSeeking = true;
        // Stops the poll so position updates do not move the thumb under the user's finger.
        handler.removeMessages(UPDATE_PROGRESS_WHAT);
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // During a drag isSeeking is true, so this call only refreshes the position label.
        if (fromUser) {
            updateProgress();
        }
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
        isSeeking = false;
        // The seek goes to the cast device on release, then polling resumes from the new position.
        final long progress = this.seekBar.getProgress();
        final CastManager manager = castManager;
        manager.setMediaPosition(progress);
        updateProgress();
    }

    /**
     * Posts poll messages back to the activity through a weak reference, so queued messages do not
     * keep a destroyed activity alive.
     */
    public static class MediaPlayerHandler extends WeakHandler<MediaCastControllerActivity> {
        public MediaPlayerHandler(BaseActivity activity) {
            super(activity);
        }

        @Override
        public final void onActivityMessage(final Message msg) {
            switch (msg.what) {
                case UPDATE_PROGRESS_WHAT:
                    ((MediaCastControllerActivity) activityRef.get()).updateProgress();
                    break;
            }
        }
    }

    public class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public final void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo route, final int reason) {
        }

        @Override
        public final void onRouteUnselected(final MediaRouter router, final MediaRouter.RouteInfo info, final int reason) {
            // Losing the route ends casting; the activity closes unless the error dialog is
            // handling the exit.
            castManager.stopCasting();
            if(!hasError){
                finish();
            }
        }
    }
}
