package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.ManagerHelper;

import java.util.UUID;

/**
 * Buttons of UserContentManager.importPlaylist's dialogs. Selector 0 ("keep both") saves the
 * imported playlist beside the existing one under a new uuid and file name; selector 1 (OK on a new
 * playlist) saves it. callbackUI then gets the uuid, or error -1 with an empty message.
 */
public final class PlaylistImportClickListener implements DialogInterface.OnClickListener
{
    public final UserContentManager manager;
    public final Playlist playlist;
    public final ManagerHelper.CallbackUIWithResult callbackUI;
    public final byte selector;

    public PlaylistImportClickListener(UserContentManager manager, Playlist playlist,
                                       ManagerHelper.CallbackUIWithResult callbackUI, byte selector)
    {
        this.manager = manager;
        this.playlist = playlist;
        this.callbackUI = callbackUI;
        this.selector = selector;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            case 0:
                playlist.uuid = UUID.randomUUID().toString();
                playlist.fileName = null;
                break;
            case 1:
                break;
            default:
                return;
        }

        final boolean imported = manager.savePlaylist(playlist, false, false, false);
        if (callbackUI != null)
        {
            if (imported)
                manager.handleCallbackWithResult(callbackUI, playlist.uuid);
            else
                manager.handleCallbackError(callbackUI, -1, "");
        }
    }
}
