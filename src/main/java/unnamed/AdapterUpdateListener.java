package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.OnActionClickedListener;

import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity;
import com.jalrafen.audiobible.fragment.TvBrowseFragment;

/**
 * A callback handed to a view or adapter of its owner.
 * tv: selector 20 (TvBrowseFragment) sends focus leaving the browse frame upward to the
 * fragment's focusButton; selector 21 (TvVideoPlaybackActivity) handles the playback control
 * actions.
 * media2: selector 4 (MediaPlayerActivity, before API 34) shows the player controls when the
 * navigation bar is revealed.
 */
public final class AdapterUpdateListener implements BrowseFrameLayout.OnFocusSearchListener, OnActionClickedListener, OnApplyWindowInsetsListener
{
    public final Object owner;
    public final Object fragment;
    public final byte selector;

    // region PlaylistEditorActivity {7} (held as the editor adapter's updateListener), media:
    // StackedItemsListFragment {14} (CategoriesAdapter.itemClickListener; the adapter calls
    // fragment.onFeedItemClicked itself)
    public AdapterUpdateListener(Object owner, byte selector)
    {
        this.owner = owner;
        this.fragment = owner;
        this.selector = selector;
    }
    // endregion

    // tv: TvBrowseFragment {20}
    public AdapterUpdateListener(TvBrowseFragment owner, byte selector)
    {
        this.owner = owner;
        this.fragment = owner;
        this.selector = selector;
    }

    // tv: TvVideoPlaybackActivity {21}
    public AdapterUpdateListener(TvVideoPlaybackActivity owner, byte selector)
    {
        this.owner = owner;
        this.fragment = owner;
        this.selector = selector;
    }

    @Override
    public View onFocusSearch(View focused, int direction)
    {
        switch (selector)
        {
            // region tv
            case 20:
            {
                TvBrowseFragment fragment = (TvBrowseFragment) owner;
                if (direction == View.FOCUS_UP && fragment.focusButton != null)
                    return fragment.focusButton;
                return null;
            }
            // endregion tv
        }
        return null;
    }

    @Override
    public void onActionClicked(Action action)
    {
        switch (selector)
        {
            // region tv
            case 21:
            {
                TvVideoPlaybackActivity activity = (TvVideoPlaybackActivity) owner;
                if (action == activity.playPauseAction)
                    activity.togglePlayback();
                else if (action == activity.rewindAction && activity.isPlayerReady())
                    activity.player.seekTo(Math.max(activity.player.getCurrentPosition() - 10000, 0));
                else if (action == activity.fastForwardAction && activity.isPlayerReady())
                    activity.player.seekTo(activity.player.getCurrentPosition() + 10000);
                else if (action == activity.closedCaptioningAction && !activity.subtitleTrackNames.isEmpty())
                {
                    // Toggles between captions off and the first caption track.
                    activity.selectedSubtitleIndex = activity.selectedSubtitleIndex == 0 ? 1 : 0;
                    activity.closedCaptioningAction.setIndex(activity.selectedSubtitleIndex);
                    activity.setSubtitleLanguage(activity.selectedSubtitleIndex == 0 ? null : (String) activity.subtitleTrackNames.get(0));
                    activity.rowAdapter.notifyArrayItemRangeChanged(activity.rowAdapter.indexOf(action), 1);
                }
                break;
            }
            // endregion tv
        }
    }

    // region media2: MediaPlayerActivity {4}
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
    {
        if (selector == 4)
        {
            MediaPlayerActivity activity = (MediaPlayerActivity) owner;
            if (insets.isVisible(WindowInsetsCompat.Type.navigationBars()) && activity.serviceBinder != null)
            {
                boolean isPlaying = activity.serviceBinder.getService().player != null
                        && activity.serviceBinder.getService().player.isPlaying();
                activity.showControls(isPlaying ? 5 : 0);
            }
        }
        return ViewCompat.onApplyWindowInsets(view, insets);
    }
    // endregion

    // region study: RelatedMaterialImageGridFragment {22} (ImagesAdapter.host, through the Object
    // constructor; the adapter reads host.fragment on a card click)
    // endregion
}
