package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

/**
 * Positive buttons of dialogs, built with their owner and the value they act on.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener
{
    public final Object owner;
    public final Object value;
    public final byte selector;

    // region UserContentManager (developer "usercontent")
    public DialogClickListener(UserContentManager owner, Playlist playlist, byte selector)
    {
        this.owner = owner;
        this.value = playlist;
        this.selector = selector;
    }
    // endregion UserContentManager

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            // region UserContentManager (developer "usercontent")
            case 14:
                // "Replace existing playlist": overwrite the playlist with the same uuid, keeping
                // its progress.
                ((UserContentManager) owner).savePlaylist((Playlist) value, true, true, false);
                break;
            // endregion UserContentManager
        }
    }
}
