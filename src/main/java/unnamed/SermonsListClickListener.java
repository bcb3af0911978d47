package unnamed;

import com.jalrafen.audiobible.data.sermon.SermonsManager.Sermon;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.SermonsListFragment;
import com.jalrafen.audiobible.manager.Managers;

/**
 * Click callback built as new SermonsListClickListener(fragment, (byte) N) and held by
 * SermonsListFragment.SermonAdapter: 0 = item (open the sermon's playlist, downloading it first when
 * it is not stored; the download button only downloads), 1 = secondary (delete the stored playlist).
 */
public final class SermonsListClickListener
{
    public final SermonsListFragment fragment;
    public final byte selector;

    public SermonsListClickListener(SermonsListFragment fragment, byte selector)
    {
        this.fragment = fragment;
        this.selector = selector;
    }

    public void onItemClick(Sermon sermon, boolean open)
    {
        UserContentManager userContentManager = Managers.get(UserContentManager.class);
        Playlist playlist = userContentManager.getPlaylistByUuid(sermon.uuid);
        switch (selector)
        {
            case 0:
                if (playlist != null && open) fragment.openPlaylist(playlist);
                else if (playlist == null) fragment.downloadSermon(sermon, open);
                break;
            case 1:
                if (playlist != null) userContentManager.deletePlaylist(playlist, false);
                fragment.loadSermons();
                break;
        }
    }
}
