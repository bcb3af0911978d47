/*
 * Each click reads the selector byte and acts on the activity's cast manager. Nothing here changes
 * the activity's own state.
 */
package unnamed;

import android.view.View;

import com.jalrafen.audiobible.activity.MediaCastControllerActivity;

import java.util.List;

/**
 * Control panel buttons of MediaCastControllerActivity: selector 0 play/pause on the cast device
 * (the cast callbacks then update the button), selector 1 toggles the first caption track.
 */
public final class ControlClickListener implements View.OnClickListener
{
    public final MediaCastControllerActivity activity;
    public final byte selector;

    public ControlClickListener(MediaCastControllerActivity activity, byte selector)
    {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onClick(View view)
    {
        switch (selector)
        {
            case 0:
                // The choice relies on the activity's isPlaying flag rather than asking the
                // device. A click made before the callbacks update the flag repeats the previous
                // command.
                if (activity.isPlaying)
                    activity.castManager.pauseMedia();
                else
                    activity.castManager.playMedia();
                break;

            case 1:
            {
                // Passing null to showCaptions turns captions off.
                if (activity.castManager.isShowingCaptions())
                {
                    activity.castManager.showCaptions(null);
                }
                else
                {
                    // A null or empty list leaves captions off.
                    List<String> captions = activity.castManager.getAvailableCaptions();
                    if (captions != null && !captions.isEmpty())
                        activity.castManager.showCaptions(captions.get(0));
                }
                break;
            }

            // Other selectors ignore the click.
            default:
                break;
        }
    }
}
