package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

/**
 * A click of a button or dialog button of its owner screen.
 * tv: selectors 12 (TvCategoryActivity, feed error dialog) and 14 (TvVideoPlaybackActivity,
 * playback error dialog) close the screen.
 */
public final class ActivityClickListener implements View.OnClickListener, DialogInterface.OnClickListener
{
    public final Object owner;
    public final byte selector;

    // tv: TvCategoryActivity {12}, TvVideoPlaybackActivity {14}
    public ActivityClickListener(Activity owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }

    @Override
    public void onClick(View view)
    {
        handle();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        handle();
    }

    public void handle()
    {
        switch (selector)
        {
            // region tv
            case 12:
            case 14:
                ((Activity) owner).finish();
                break;
            // endregion tv
        }
    }
}
