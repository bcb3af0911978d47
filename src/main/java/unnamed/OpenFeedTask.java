package unnamed;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.ItemsListAbsFragment;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.net.URL;
import java.util.Scanner;

/**
 * Runnable built as new OpenFeedTask(owner, url, uuid, (byte) N); the selector chooses the work for
 * each owner. Each owner's cases are kept in their own section.
 */
public final class OpenFeedTask implements Runnable
{
    public final Object owner;
    public final String url;
    public final String uuid;
    public final byte selector;

    public OpenFeedTask(Object owner, String url, String uuid, byte selector)
    {
        this.owner = owner;
        this.url = url;
        this.uuid = uuid;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            // --- media: ItemsListAbsFragment.openPlaylist, playlist not stored yet: fetch it from the
            // category url, import it, then open it in MainActivity ---
            case 0:
            {
                final ItemsListAbsFragment fragment = (ItemsListAbsFragment) owner;
                final FragmentActivity activity = fragment.getActivity();
                if (activity == null) return;
                try
                {
                    String text;
                    try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8"))
                    {
                        text = scanner.useDelimiter("\\A").next();
                    }
                    Managers.get(UserContentManager.class).importPlaylist(null, text, null);
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing()) return;
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.setAction("newPlaylist");
                        intent.putExtra("playlistUUID", uuid);
                        activity.startActivity(intent);
                    });
                }
                catch (Exception ex)
                {
                    fragment.log.error("Unable to open playlist {}.", url, ex);
                }
                break;
            }
        }
    }
}
