package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;

import com.jalrafen.audiobible.activity.TvMediaPlaybackActivity;
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity;

import java.util.ArrayList;

/**
 * tv: tasks of TvVideoPlaybackActivity. Selector 0 (background thread) follows the stream's
 * redirects, then hands the media source to the player on the main thread; selector 1 ends a live
 * stream once its time limit has passed.
 */
public final class PlaybackRunnable implements Runnable
{
    public final TvVideoPlaybackActivity activity;
    public final byte selector;

    public PlaybackRunnable(TvVideoPlaybackActivity activity, byte selector)
    {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 0:
            {
                final String url = TvMediaPlaybackActivity.resolveRedirects(activity.mediaItem.url);
                // The feed's WebVTT captions, if any, in a language the feed does not name.
                final ArrayList<MediaItem.SubtitleConfiguration> captions = new ArrayList<>();
                if (!TextUtils.isEmpty(activity.mediaItem.closedCaptionsUrl))
                    captions.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(activity.mediaItem.closedCaptionsUrl))
                            .setMimeType(MimeTypes.TEXT_VTT).setLanguage(C.LANGUAGE_UNDETERMINED).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build());
                activity.mainHandler.post(() -> {
                    if (activity.player == null || activity.isFinishing())
                        return;
                    activity.player.setMediaSource(activity.createMediaSource(Uri.parse(url), captions));
                    activity.player.prepare();
                });
                break;
            }
            case 1:
            {
                if (!activity.isFinishing())
                    activity.finish();
                break;
            }
        }
    }
}
