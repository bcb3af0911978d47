package unnamed;

import com.jalrafen.audiobible.activity.BaseActivity;

/**
 * Deferred work of BaseActivity. Selector 0 (posted 100 ms after a configuration change) asks the
 * window to dispatch its insets again, so the toolbar and container paddings are recomputed for
 * the new configuration; selector 1 (posted on the decor view when the activity resumes) refreshes
 * the options menu for state that may have changed while the activity was away.
 */
public final class ActivityRunnable implements Runnable
{
    public final BaseActivity activity;
    public final byte selector;

    public ActivityRunnable(BaseActivity activity, byte selector)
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
                if (!activity.isFinishing())
                    activity.getWindow().getDecorView().requestApplyInsets();
                break;
            case 1:
                if (!activity.isFinishing())
                    activity.invalidateOptionsMenu();
                break;
        }
    }
}
