package unnamed;

import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import com.jalrafen.audiobible.activity.MediaPlayerActivity;

/**
 * Control panel buttons of MediaPlayerActivity: selector 0 the play/pause button (the player's
 * listener then updates the button and the controls), selector 1 the captions button, which steps
 * through "off" and each subtitle track found when the media became ready.
 */
public final class ControlClickListener2 implements View.OnClickListener
{
    public final MediaPlayerActivity activity;
    public final byte selector;

    public ControlClickListener2(MediaPlayerActivity activity, byte selector)
    {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onClick(View view)
    {
        if (activity.serviceBinder == null)
            return;
        ExoPlayer player = activity.serviceBinder.getService().player;
        if (player == null)
            return;
        switch (selector)
        {
            case 0:
                player.setPlayWhenReady(!player.getPlayWhenReady());
                break;

            case 1:
            {
                // Index 0 is "captions off"; index n selects track n - 1.
                int count = activity.subtitleTracks == null ? 0 : activity.subtitleTracks.size();
                if (count == 0)
                    return;
                activity.subtitleTrackIndex = (activity.subtitleTrackIndex + 1) % (count + 1);
                activity.selectSubtitleLanguage(activity.subtitleTrackIndex == 0
                        ? null
                        : (String) activity.subtitleTracks.get(activity.subtitleTrackIndex - 1));
                break;
            }

            default:
                break;
        }
    }
}
