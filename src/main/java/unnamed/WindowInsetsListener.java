package unnamed;

import android.view.View;
import android.view.WindowInsets;

import com.jalrafen.audiobible.activity.MediaPlayerActivity;

/**
 * Decor view insets listener of MediaPlayerActivity (API 34 and later): hands every insets change
 * to the activity, which shows the controls when the navigation bar is revealed, and then lets the
 * view apply the insets as usual.
 */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener
{
    public final MediaPlayerActivity activity;

    public WindowInsetsListener(MediaPlayerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
    {
        activity.onInsetsChanged(insets);
        return view.onApplyWindowInsets(insets);
    }
}
