/*
 * Shows one guide page built from the fragment's arguments: either an HTML string or URL in the
 * web view, or a title, description, optional top texts and either an image or a video.
 * onCreateView binds the required child views into binding. onViewCreated reads the arguments and
 * hides the sections that are not used. When a video name is given, onStart calls startPlayback,
 * which builds one ExoPlayer on first use. The player's source is DASH, SmoothStreaming, HLS or
 * progressive for URLs starting with "http", or a raw resource for other names. The fragment
 * listens to the player to update the play button, seek to the start offset and size the video
 * frame; onPause stops playback, and onDestroyView releases the player and destroys the web view.
 */
package com.jalrafen.audiobible.fragment;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.media3.common.BasePlayer;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.databinding.GuidePageBinding;
import com.jalrafen.audiobible.view.FixedWebView;
import com.jalrafen.audiobible.widget.FSImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AppLogger;
import unnamed.ButtonClickListener;
import unnamed.ViewBindingErrors;

/**
 * Fragment for a guide page that shows either web content or a title, text and an image or video.
 */
public class GuidePageFragment extends Fragment implements Player.Listener
{
    public final Logger log = LoggerFactory.getLogger(GuidePageFragment.class);

    /**
     * Assigned only when every required child view is found in onCreateView and cleared in
     * onDestroyView, so the methods that use it rely on the view existing.
     */
    public GuidePageBinding binding;

    public String title;
    /**
     * Created lazily by startPlayback and reused on later calls; null before that and again after
     * onDestroyView releases it.
     */
    public ExoPlayer player;

    /**
     * Start offset in seconds; it is multiplied by 1000 wherever it is compared with or passed to
     * the player's millisecond position.
     */
    public int videoStartPosition;
    public boolean autoPlayMedia;
    /**
     * Set only on the video path of onViewCreated; onStart checks it on every start to begin or
     * resume playback.
     */
    public boolean autoStartVideo;
    /**
     * Either a URL starting with "http" or the name of a field in R.raw; startPlayback chooses the
     * source kind from this prefix.
     */
    public String videoName;
    public String action;
    public String actionLink;
    public String sku;
    public boolean requireLogin;

    @Override
    public View onCreateView
    (
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    )
    {
        // The layout's root must be a LinearLayout, because it is cast to one once all children
        // are found.
        View view = inflater.inflate(org.dortefen.lcmbible.R.layout.guide_page, container, false);

        // Look up every required child view; stop at the first one that is missing.
        int id;
        findViews:
        {
            id = org.dortefen.lcmbible.R.id.guide_bottom_view;
            LinearLayout guideBottomView = ViewBindings.findChildViewById(view, id);
            if (guideBottomView == null) break findViews;

            id = org.dortefen.lcmbible.R.id.guide_page_description_text_view;
            TextView descriptionTextView = ViewBindings.findChildViewById(view, id);
            if (descriptionTextView == null) break findViews;

            id = org.dortefen.lcmbible.R.id.guide_page_image_view;
            FSImageView imageView = ViewBindings.findChildViewById(view, id);
            if (imageView == null) break findViews;

            id = org.dortefen.lcmbible.R.id.guide_page_text_view;
            ConstraintLayout textView = ViewBindings.findChildViewById(view, id);
            if (textView == null) break findViews;

            id = org.dortefen.lcmbible.R.id.guide_page_text_view_bottom_text;
            TextView bottomTextView = ViewBindings.findChildViewById(view, id);
            if (bottomTextView == null) break findViews;

            id = org.dortefen.lcmbible.R.id.guide_page_text_view_top_text;
            TextView topTextView = ViewBindings.findChildViewById(view, id);
            if (topTextView == null) break findViews;

            id = org.dortefen.lcmbible.R.id.guide_page_title_text_view;
            TextView titleTextView = ViewBindings.findChildViewById(view, id);
            if (titleTextView == null) break findViews;

            id = org.dortefen.lcmbible.R.id.guide_page_video_play_button;
            ImageButton playButton = ViewBindings.findChildViewById(view, id);
            if (playButton == null) break findViews;

            id = org.dortefen.lcmbible.R.id.guide_page_video_surface;
            SurfaceView surfaceView = ViewBindings.findChildViewById(view, id);
            if (surfaceView == null) break findViews;

            id = org.dortefen.lcmbible.R.id.guide_page_video_surface_frame;
            AspectRatioFrameLayout surfaceFrame = ViewBindings.findChildViewById(view, id);
            if (surfaceFrame == null) break findViews;

            id = org.dortefen.lcmbible.R.id.guide_top_view;
            FrameLayout guideTopView = ViewBindings.findChildViewById(view, id);
            if (guideTopView == null) break findViews;

            id = org.dortefen.lcmbible.R.id.guide_webview;
            FixedWebView webView = ViewBindings.findChildViewById(view, id);
            if (webView == null) break findViews;

            LinearLayout root = (LinearLayout) view;
            // The views are passed in the same order in which the lookups above run.
            this.binding = new GuidePageBinding(root, guideBottomView, descriptionTextView, imageView, textView,
                    bottomTextView, topTextView, titleTextView, playButton, surfaceView, surfaceFrame,
                    guideTopView, webView);
            return root;
        }

        // Reached only through a break, so id still holds the id of the first missing view;
        // binding stays unassigned in that case.
        ViewBindingErrors.report("Missing required view with ID: " + view.getResources().getResourceName(id));
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Bundle b = this.getArguments();

        // Without arguments nothing is configured and every view keeps its layout state.
        if(b == null) return;

        // A plain WebViewClient makes the web view load navigated links itself instead of handing
        // them to another app.
        binding.guideWebview.setWebViewClient(new WebViewClient());

        String html = b.getString("html");
        String url = b.getString("url");

        // Web content takes priority: if either html or url is non-empty, the text, image and
        // video sections are hidden and the method returns early, so none of the later fields are
        // set.
        if((!TextUtils.isEmpty(html)) || (!TextUtils.isEmpty(url)))
        {
            binding.guideTopView.setVisibility(View.GONE);
            binding.guideBottomView.setVisibility(View.GONE);

            if(!TextUtils.isEmpty(html))
            {
                // html is used when both keys are present; the url key is then ignored.
                binding.guideWebview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
            else
            {
                binding.guideWebview.loadUrl(url);
            }

            return;
        }

        binding.guideWebview.setVisibility(View.GONE);

        title = b.getString("title");
        binding.guidePageTitleTextView.setText(title);
        binding.guidePageTitleTextView.setContentDescription(title);

        String text = b.getString("text");
        binding.guidePageDescriptionTextView.setText(text);
        binding.guidePageDescriptionTextView.setContentDescription(text);

        String largeTopText = b.getString("large_top_text");
        // Each top text is applied only when non-empty; otherwise the layout's own text stays.
        if((largeTopText != null) && (!largeTopText.isEmpty()))
        {
            binding.guidePageTextViewTopText.setText(largeTopText);
            binding.guidePageTextViewTopText.setContentDescription(largeTopText);
        }

        String smallTopText = b.getString("small_top_text");
        if((smallTopText != null) && (!smallTopText.isEmpty()))
        {
            binding.guidePageTextViewBottomText.setText(smallTopText);
            binding.guidePageTextViewBottomText.setContentDescription(smallTopText);
        }

        // When both top texts are empty, the block is made INVISIBLE rather than GONE, so it still
        // takes up its space in the layout.
        if(((smallTopText == null) || (smallTopText.isEmpty())) && ((largeTopText == null) || (largeTopText.isEmpty())))
        {
            binding.guidePageTextView.setVisibility(View.INVISIBLE);
        }

        videoName = b.getString("videoName");
        if (!TextUtils.isEmpty(videoName))
        {
            binding.guidePageImageView.setVisibility(View.GONE);

            // Autoplay defaults to true when the key is absent, and the start offset defaults to 0
            // seconds.
            autoPlayMedia = b.getBoolean("auto_play_media", true);
            videoStartPosition = b.getInt("video_start_poistion", 0);

            autoStartVideo = true;

            // The same listener class is built with 0 here for the play button and with 1 for the
            // image click below.
            binding.guidePageVideoPlayButton.setOnClickListener(new ButtonClickListener(this, (byte) 0));
        }
        else
        {
            binding.guidePageVideoSurfaceFrame.setVisibility(View.GONE);
            binding.guidePageVideoPlayButton.setVisibility(View.GONE);

            String imageName = b.getString("imageName");

            if (!TextUtils.isEmpty(imageName))
            {
                if(imageName.toLowerCase().startsWith("http") || imageName.toLowerCase().startsWith("resource://"))
                {
                    binding.guidePageImageView.setImageURL(imageName);
                }
                else
                {
                    binding.guidePageImageView.setImageURL("resource://" + imageName);
                }
                // The image is described to accessibility services by the page's description text.
                binding.guidePageImageView.setContentDescription(text);
            }

            this.action = b.getString("action");
            // The action details and the image click listener are set only for a non-empty action;
            // otherwise actionLink and sku stay null and requireLogin stays false.
            if (this.action != null && !this.action.isEmpty())
            {
                this.actionLink = b.getString("action_link");
                this.sku = b.getString("sku");
                this.requireLogin = b.getBoolean("require_login");

                binding.guidePageImageView.setOnClickListener(new ButtonClickListener(this, (byte) 1));
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // The player is released here because it renders into a surface view that belongs to the
        // view hierarchy being torn down.
        if (this.player != null)
        {
            this.player.release();
            this.player = null;
        }
        if(binding != null)
        {
            // The web view is removed from its parent first, because destroy() is meant for a
            // WebView that is no longer attached to the view system.
            ViewParent parent = binding.guideWebview.getParent();
            if(parent instanceof ViewGroup)
            {
                ((ViewGroup)parent).removeView(binding.guideWebview);
            }

            binding.guideWebview.destroy();
        }
        // Cleared after teardown so the fragment holds no reference to the destroyed views.
        binding = null;
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (this.player != null)
        {
            // Only play-when-ready is cleared, so the player keeps its media and position, and the
            // next onStart can resume it through startPlayback.
            this.player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted)
    {
    }

    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState)
    {
        String text;
        switch (playbackState)
        {
            case Player.STATE_IDLE:
                text = "idle";
                break;
            case Player.STATE_BUFFERING:
                text = "buffering";
                break;
            case Player.STATE_ENDED:
                text = "ended";
                this.updatePlayPauseButton();
                break;
            case Player.STATE_READY:
                text = "ready";
                this.updatePlayPauseButton();
                // On each READY state the player is moved forward to the start offset if it is
                // behind it; for example, videoStartPosition 30 seeks to 30000 ms while the
                // position is below that.
                if (this.player.getCurrentPosition() < (this.videoStartPosition * 1000L))
                {
                    ((BasePlayer)this.player).seekTo(this.videoStartPosition * 1000L);
                }
                break;
            default:
                text = "unknown";
                break;
        }
        log.info("Player onStateChanged: " + text);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize)
    {
        // The ratio is width times the pixel aspect ratio over height, with 1 when height is 0 to
        // avoid dividing by zero; for example, 1920x1080 with square pixels gives about 1.78.
        float aspectRatio = videoSize.height == 0 ? 1.0f : (videoSize.width * videoSize.pixelWidthHeightRatio) / (float) videoSize.height;
        binding.guidePageVideoSurfaceFrame.setAspectRatio(aspectRatio);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(autoStartVideo)
            startPlayback(autoPlayMedia);
    }

    /**
     * The first call builds and prepares the player; later calls only update play-when-ready. The
     * surface view is then attached on both paths, which is how the video gets its surface again
     * after onStart.
     */
    public void startPlayback(boolean autoPlayMedia)
    {
        if (this.player != null)
        {
            this.player.setPlayWhenReady(autoPlayMedia);
        }
        else
        {
            final AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            // Adaptive track selection lets the selector switch between bitrate variants of the
            // streaming sources.
            final DefaultTrackSelector trackSelector = new DefaultTrackSelector(requireContext(), adaptiveTrackSelectionFactory);
            final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(requireActivity());

            ExoPlayer.Builder b = new ExoPlayer.Builder(requireContext(), renderersFactory);
            b.setTrackSelector(trackSelector);

            this.player = b.build();

            final BaseMediaSource mediaSource;
            // Names starting with "http" are streamed from the network; any other name is looked
            // up as a raw resource.
            if (this.videoName.startsWith("http"))
            {
                Uri uri = Uri.parse(videoName);

                // inferContentType classifies the URI mainly by its path extension, such as .mpd,
                // .m3u8 or .ism.
                int type = Util.inferContentType(uri);

                // Only a URI that inference left as OTHER is re-checked, so a URI already
                // recognised as DASH or SmoothStreaming keeps its type even if "m3u" appears in
                // it.
                if(type == C.CONTENT_TYPE_OTHER)
                {
                    // A URL that mentions an "m3u" playlist is played as HLS.
                    String lowercaseURI = uri.toString().toLowerCase();
                    if(lowercaseURI.contains("m3u"))
                    {
                        type = C.CONTENT_TYPE_HLS;
                    }
                }

                switch (type)
                {
                    // DASH feed
                    case C.CONTENT_TYPE_DASH:
                        // Media chunks go through a data source with a bandwidth meter, while the
                        // manifest uses a separate one without a meter, so manifest downloads do
                        // not feed the bandwidth estimate.
                        DefaultDashChunkSource.Factory factory =
                                new DefaultDashChunkSource.Factory(createDataSourceFactory(true));
                        DashMediaSource.Factory mediaSourceFactory =
                                new DashMediaSource.Factory(
                                        factory,
                                        createDataSourceFactory(false)
                                );

                        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();

                        mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
                        break;

                    // SmoothStreaming feed.
                    case C.CONTENT_TYPE_SS:
                        SsMediaSource.Factory mediaFactory =
                                new SsMediaSource.Factory(
                                        new DefaultSsChunkSource.Factory(createDataSourceFactory(true)),
                                        createDataSourceFactory(false));

                        MediaItem mediaItem2 = new MediaItem.Builder().setUri(uri).build();

                        mediaSource = mediaFactory.createMediaSource(mediaItem2);
                        break;

                    // HLS feed.
                    case C.CONTENT_TYPE_HLS:
                        // HLS uses one metered factory for both playlists and segments.
                        HlsMediaSource.Factory mediaFactory2 =
                                new HlsMediaSource.Factory(createDataSourceFactory(true));

                        MediaItem mediaItem3 = new MediaItem.Builder().setUri(uri).build();

                        mediaSource = mediaFactory2.createMediaSource(mediaItem3);
                        break;

                    // Regular progressive media.
                    case C.CONTENT_TYPE_OTHER:

                        // Progressive media is read in one stream, with the default extractors
                        // detecting the container format.
                        DefaultDataSource.Factory factory2 = createDataSourceFactory(true);

                        ProgressiveMediaSource.Factory progressiveMediaSourceFactory =
                            new ProgressiveMediaSource.Factory(
                                factory2,
                                new DefaultExtractorsFactory()
                            );

                        MediaItem mediaItem4 = new MediaItem.Builder().setUri(uri).build();

                        mediaSource = progressiveMediaSourceFactory.createMediaSource(mediaItem4);
                        break;

                    // Any other type is reported, and the method returns without setting a source
                    // or attaching the surface.
                    default:
                        // Unsupported type.
                        AppLogger.report("Unsupported type: " + type);
                        return;
                }
            }
            else
            {
                // DefaultDataSource resolves android.resource URIs itself; the HTTP factory is the
                // network source it is required to wrap.
                DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(
                        requireActivity(),
                        new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(requireActivity(), ""))
                );

                ProgressiveMediaSource.Factory progressiveMediaSourceFactory =
                        new ProgressiveMediaSource.Factory(
                                dataSourceFactory,
                                new DefaultExtractorsFactory()
                        );

                // Look up the raw resource id by the video's name.
                int resourceId;
                try
                {
                    // Reflection reads the static int field in R.raw named videoName, so the name
                    // must match a raw resource's file name, for example "intro" for
                    // res/raw/intro.mp4.
                    resourceId = R.raw.class.getDeclaredField(this.videoName).getInt(null);
                }
                catch (Exception e)
                {
                    log.error("Failed to get raw resource id for " + this.videoName + ".", e);
                    resourceId = -1;
                }

                // Builds an android.resource URI whose path is the decimal resource id.
                MediaItem mi = new MediaItem.Builder().setUri(new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .path(Integer.toString(resourceId))
                        .build()
                ).build();

                mediaSource = progressiveMediaSourceFactory.createMediaSource(mi);
            }

            // The listener is attached before prepare() so the first state and video size changes
            // reach this fragment, and play-when-ready is set beforehand so autoplay starts as
            // soon as the player is ready.
            this.player.addListener(this);
            this.player.setPlayWhenReady(autoPlayMedia);
            this.player.setMediaSource(mediaSource);
            this.player.prepare();
        }
        if (this.player != null)
        {
            this.player.setVideoSurfaceView(binding.guidePageVideoSurface);
        }
    }

    public void updatePlayPauseButton()
    {
        // The icon follows play-when-ready rather than actual playback, so the pause icon also
        // shows while the player is buffering.
        if (this.player.getPlayWhenReady())
        {
            binding.guidePageVideoPlayButton.setImageResource(org.dortefen.lcmbible.R.drawable.ic_media_pause_states);
        }
        else
        {
            binding.guidePageVideoPlayButton.setImageResource(org.dortefen.lcmbible.R.drawable.ic_media_play_states);
        }
    }

    /**
     * With transferListener true, a new bandwidth meter is built and attached to the HTTP factory;
     * with false, null is passed and transfers are not measured. Each true call makes its own
     * meter.
     */
    public DefaultDataSource.Factory createDataSourceFactory(boolean transferListener)
    {
        DefaultBandwidthMeter socketdBandwidthMeter = null;
        if (transferListener)
        {
            DefaultBandwidthMeter.Builder builder = new DefaultBandwidthMeter.Builder(requireContext());
            socketdBandwidthMeter = builder.build();
        }

        // Cross-protocol redirects let a request that starts on http follow a redirect to https
        // and the other way round.
        DefaultHttpDataSource.Factory dataSourceFactory =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(Util.getUserAgent(requireContext(), "AudioBible"))
                        .setAllowCrossProtocolRedirects(true)
                        .setTransferListener(socketdBandwidthMeter);

        return new DefaultDataSource.Factory(requireContext(), dataSourceFactory);
    }
}
