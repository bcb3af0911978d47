/*
 * On a background thread, the task downloads the playlist text, parses it and adds it to
 * UserContentManager. It then posts one main-thread step that either opens the stored playlist
 * through MainActivity.processIntent or shows the failure dialog. The two halves share only the
 * loaded flag, which is copied into a final local so the posted lambda can read it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;

import org.dortefen.lcmbible.R;
import org.slf4j.LoggerFactory;

import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Background download of a playlist app link's playlist from its source URL (developer "home2"),
 * run with thread(block = ...) by MainActivity.handleAppLink when the playlist is not on the device.
 * Once stored, the playlist is shown in the Playlists tab at the link's 1-based section and item;
 * a failure shows the download-failed dialog.
 */
public final class PlaylistDownloadTask implements Function0<Unit>
{
    public final String source;
    public final MainActivity activity;
    public final String playlistUuid;
    public final String section;
    public final String item;

    public PlaylistDownloadTask(String source, MainActivity activity, String playlistUuid, String section, String item)
    {
        this.source = source;
        this.activity = activity;
        this.playlistUuid = playlistUuid;
        this.section = section;
        this.item = item;
    }

    @Override
    public Unit invoke()
    {
        // The flag stays false when any exception is thrown, so a network, parse or storage
        // failure all end in the download-failed dialog.
        boolean loaded = false;
        try
        {
            final HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            final Playlist playlist = new Playlist(NetworkUtils.readStringInput(connection));
            playlist.setFilename(null);
            // The boolean returned by addPlaylist is what later decides between opening the
            // playlist and showing the failure dialog.
            loaded = Managers.get(UserContentManager.class).addPlaylist(playlist, false);
        }
        catch (Exception e)
        {
            LoggerFactory.getLogger(PlaylistDownloadTask.class).error("Error downloading playlist " + source, e);
        }

        final boolean shown = loaded;
        new Handler(Looper.getMainLooper()).post(() -> {
            // The download can outlast the activity. When the activity is finishing or destroyed,
            // the result is dropped rather than touching the activity or building a dialog on it.
            if (activity.isFinishing() || activity.isDestroyed())
            {
                return;
            }
            if (shown)
            {
                final Intent intent = new Intent("newPlaylist");
                intent.putExtra("playlistUUID", playlistUuid);
                try
                {
                    // Link values count from 1 and the extras count from 0. For example, section
                    // "3" and item "1" become 2 and 0.
                    intent.putExtra("playlistSection", Integer.parseInt(section) - 1);
                    intent.putExtra("playlistSectionItem", Integer.parseInt(item) - 1);
                }
                catch (NumberFormatException e)
                {
                    LoggerFactory.getLogger(PlaylistDownloadTask.class).error("Invalid app link values for playlist " + playlistUuid, e);
                    // A non-numeric or null section or item is only logged. The playlist is
                    // already stored, but it is not opened and no dialog is shown.
                    return;
                }
                // The intent goes straight to the activity's processIntent; it is neither started
                // nor broadcast.
                activity.processIntent(intent);
            }
            else
            {
                new AlertDialog.Builder(activity).setTitle(R.string.playlist_download_failed_title)
                        .setMessage(R.string.playlist_download_failed_message).setPositiveButton(R.string.ok, null).show();
            }
        });
        return Unit.INSTANCE;
    }
}
