/*
 * Chooses the first fragment of the playlists screen from the launching intent. An import intent
 * has the content at its data uri read as text and passed to UserContentManager.importContent.
 * Otherwise, a "playlist_uuid" extra naming a stored playlist opens PlaylistsSectionsFragment for
 * it, and all other cases show PlaylistsFragment. Nothing is added when the activity is recreated
 * with saved state.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.PlaylistsFragment;
import com.jalrafen.audiobible.fragment.PlaylistsSectionsFragment;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.dortefen.lcmbible.R;

public class PlaylistsActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        screenName = "Playlists";
        setContentView(R.layout.activity_generic_fragment);
        setHomeUpEnabled(true);
        setTitle(R.string.playlists_title);

        if (!isFinishing()) {
            // Fragments are added only on first creation; on recreation with saved state, this
            // method adds none.
            if (savedInstanceState == null) {
                if (intent != null) {
                    String uuid;
                    if (!Managers.get(UserContentManager.class).isImportIntent(intent)) {
                        uuid = intent.getStringExtra("playlist_uuid");
                        Playlist playlist = null;
                        // A null or empty uuid skips the lookup and leads to the plain list.
                        if (!TextUtils.isEmpty(uuid)) {
                            playlist = Managers.get(UserContentManager.class).getPlaylist(uuid);
                        }
                        if (playlist != null) {
                            Fragment fragment = new PlaylistsSectionsFragment();
                            Bundle args = new Bundle();
                            // The fragment reads the key "playlistUUID", while the intent carried
                            // the uuid under "playlist_uuid".
                            args.putString("playlistUUID", uuid);
                            fragment.setArguments(args);
                            showFragment(fragment, playlist.name, false);
                        } else {
                            PlaylistsFragment fragment = new PlaylistsFragment();
                            intent.getStringExtra("tag");
                            showFragment(fragment, "", false);
                        }
                    } else {
                        FileDescriptor descriptor;
                        FileInputStream inputStream;
                        String importedPlaylistJSON;
                        Uri uri = intent.getData();
                        if (uri != null) {
                            // Try-with-resources closes the descriptor even when reading fails. On
                            // a read error, the plain playlist list is shown instead.
                            try (ParcelFileDescriptor parcelFileDescriptor =
                                         getContentResolver().openFileDescriptor(uri, "r")) {
                                if (parcelFileDescriptor != null) {
                                    // Clears the intent's data uri before reading; on success no
                                    // fragment is shown in this method.
                                    intent.setData(null);
                                    descriptor = parcelFileDescriptor.getFileDescriptor();
                                    inputStream = new FileInputStream(descriptor);
                                    // Reads the whole file into one string before importing.
                                    importedPlaylistJSON = FileUtils.readStream(inputStream);
                                    Managers.get(UserContentManager.class).importContent(this, importedPlaylistJSON, null);
                                } else {
                                    // The uri could not be opened.
                                    showFragment(new PlaylistsFragment(), "", false);
                                }
                            } catch (IOException e) {
                                // A read error shows the plain playlist list, as a null descriptor
                                // does.
                                showFragment(new PlaylistsFragment(), "", false);
                            }
                        } // else uri was null
                    }
                } else {
                    // Without an intent, the plain playlist list is shown.
                    showFragment(new PlaylistsFragment(), "", false);
                }
            }
        }
    }

}
