package unnamed;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.manager.ManagerHelper;

import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Callback that keeps its owner. Adapters hold one as their click listener and read the owner back
 * through target, owner or activity (all the same object) to act on it: BookmarksActivity {5},
 * DailyReadingsActivity {13}, HighlightsActivity {22}, HistoryActivity {23},
 * ItemsListCategoriesFragment {26} and ItemsListFragment {27}. The owner is typed Object so that
 * this class depends on none of those screens.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ActivityCallback<O> implements ActivityResultCallback<O>, ManagerHelper.Worker
{
    public final Object target;
    public final Object owner;
    public final Object activity;
    public final byte selector;

    public ActivityCallback(Object owner, byte selector)
    {
        this.target = owner;
        this.owner = owner;
        this.activity = owner;
        this.selector = selector;
    }

    // MainActivity's permission request.
    public ActivityCallback(Object owner)
    {
        this(owner, (byte) 0);
    }

    @Override
    public void onActivityResult(O result)
    {
        switch (selector)
        {
            // region MainActivity (developer "bible")
            case 0:
            {
                // The runtime permissions asked at start: a refused one only limits the feature
                // that needs it, so refusals are logged and nothing else happens.
                for (Map.Entry<String, Boolean> entry : ((Map<String, Boolean>) result).entrySet())
                {
                    if (!entry.getValue())
                        LoggerFactory.getLogger(owner.getClass()).info("Permission not granted: {}", entry.getKey());
                }
                break;
            }
            // endregion MainActivity

            // region BiblesActivity (developer "bible")
            case 4:
                // Bible details closed with RESULT_OK once a bible was chosen there: the picker
                // is done. Otherwise the list stays (Library events keep it current).
                if (((ActivityResult) result).getResultCode() == Activity.RESULT_OK)
                    ((Activity) owner).finish();
                break;
            // endregion BiblesActivity
        }
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            // region BibleExtensionManager (developer "bible")
            case 3:
            {
                // Runs after every extension check (success or failure): the database is opened and
                // the manager counts as initialized, with extensions shown from then on.
                final BibleExtensionManager manager = (BibleExtensionManager) owner;
                manager.getDatabase();
                manager.enabled = true;
                manager.ready = true;
                break;
            }
            // endregion BibleExtensionManager
        }
    }
}
