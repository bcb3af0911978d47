/*
 * One listener serves both sync buttons, and the selector picks the action. Both branches end with
 * updateSyncState, so the fragment shows the new switch value or the requested sync.
 */
package unnamed;

import android.view.View;

import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.tracker.TrackerSyncer;
import com.jalrafen.audiobible.fragment.SyncSettingsFragment;

/**
 * Buttons of SyncSettingsFragment (developer "ucui"): selector 0 is the sync switch, which stores
 * "contentSyncEnabled"; selector 1 is "sync now", which asks both syncers for a normal sync.
 */
public final class SyncSettingsClickListener implements View.OnClickListener
{
    public final SyncSettingsFragment fragment;
    public final byte selector;

    public SyncSettingsClickListener(SyncSettingsFragment fragment, byte selector)
    {
        this.fragment = fragment;
        this.selector = selector;
    }

    @Override
    public void onClick(View v)
    {
        switch (selector)
        {
            case 0:
                // binding can be null once the fragment's view is gone. The stored setting then
                // stays unchanged, but the state refresh still runs.
                if (fragment.binding != null)
                {
                    UserSettings.setBoolean("contentSyncEnabled", fragment.binding.syncSwitch.isChecked());
                }
                fragment.updateSyncState();
                break;
            case 1:
                // Content sync and tracker sync are separate singletons, so a manual sync must
                // request both.
                SyncManager.instance.requestSync(SyncManager.SyncType.Normal);
                TrackerSyncer.INSTANCE.requestSync(TrackerSyncer.SyncType.Normal);
                fragment.updateSyncState();
                break;
        }
    }
}
