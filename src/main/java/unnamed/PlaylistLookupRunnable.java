package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.DynamicMenuActionHandler;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Background download of a menu action's playlist from its fallback URL (developer "home2"), run
 * with thread(block = ...) by DynamicMenuActionHandler.openPlaylist. With refresh the downloaded copy
 * replaces the older cached one. Back on the main thread the handler's loading flag is cleared and
 * the playlist is opened at the requested section; a failure is only logged.
 */
public final class PlaylistLookupRunnable implements Function0<Unit>
{
    public final String url;
    public final DynamicMenuActionHandler handler;
    public final boolean refresh;
    public final String playlistUuid;
    public final int indexToUse;

    public PlaylistLookupRunnable(String url, DynamicMenuActionHandler handler, boolean refresh, String playlistUuid, int indexToUse)
    {
        this.url = url;
        this.handler = handler;
        this.refresh = refresh;
        this.playlistUuid = playlistUuid;
        this.indexToUse = indexToUse;
    }

    @Override
    public Unit invoke()
    {
        boolean loaded = false;
        try
        {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            final Playlist playlist = new Playlist(NetworkUtils.readStringInput(connection));
            playlist.setFilename(null);
            loaded = Managers.get(UserContentManager.class).addPlaylist(playlist, refresh);
        }
        catch (Exception e)
        {
            handler.getLogger().error("Error downloading playlist " + url, e);
        }

        final boolean open = loaded;
        new Handler(Looper.getMainLooper()).post(() -> {
            handler.setPlaylistLoading(false);
            if (open)
            {
                handler.openPlaylist(playlistUuid, indexToUse, null, null);
            }
        });
        return Unit.INSTANCE;
    }
}
