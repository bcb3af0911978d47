/*
 * Keeps an in-memory list of playlists parsed from .pl2 files in one directory and writes, deletes
 * and imports them, sending a local broadcast and telling SyncManager about each change. The list
 * is null until initialize loads it; until then getPlaylists returns null, and addPlaylist must
 * not be called. Loading copies any legacy playlists first, installs the bundled asset playlists
 * if the directory is still missing, and then parses every .pl2 file. After a content sync that
 * reports updates, the list is rebuilt from disk. The directory path is static and set by the
 * constructor, so static helpers such as generateUniqueFilename share it.
 */
package com.jalrafen.audiobible.data.playlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

public final class PlaylistManager implements IManager
{
	public static final String PLAYLIST_UUID = "playlistUUID";

	/**
	 * Sent, with the UUID in the PLAYLIST_UUID extra, after each successful file write, whether
	 * the playlist is new or replaced.
	 */
	public static final String ACTION_PLAYLIST_ADDED = "playlistsUpdated";
	/**
	 * Sent only when a playlist that is not hidden is deleted.
	 */
	public static final String ACTION_PLAYLIST_REMOVED = "playlistRemoved";


	public static PlaylistManager manager() {
		return Managers.get(PlaylistManager.class);
	}

	private final Logger _logger;
	/**
	 * Static so that the static helpers can use it; each construction overwrites it for all
	 * callers.
	 */
	private static String _path;

	/**
	 * Null means not yet initialized; isInitialized tests exactly this.
	 */
	private ArrayList<Playlist> _playlists;


	public PlaylistManager( String path )
	{
		_logger = LoggerFactory.getLogger(PlaylistManager.class);

		_path = path;

		_playlists = null;
	}

	public static String getPlaylistFileLocation() {
		return _path;
	}

	public static boolean isPlaylistFile(String path) {
		// Case-insensitive suffix test with no dot required, so both Songs.PL2 and Songs.plf
		// match.
		return path.toLowerCase().endsWith("pl2") || path.toLowerCase().endsWith("plf");
	}

	@Override
	public void postInitialize() {
		// Registers the sync listener that reloads playlists after an updating sync.
		Managers.get(SyncManager.class).addEventSync(new SyncEvents());
	}

	public boolean isPlaylistImportIntent(Intent intent){
		boolean result = false;
		if( intent != null ) {
			String action = intent.getAction();
			// Only VIEW intents are examined, and their data URI is expected to be non-null with a
			// scheme.
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = intent.getData();
				String filename = null;
				String scheme = uri.getScheme();
				// For file URIs the filename is the last path segment.
				if (scheme.equalsIgnoreCase("file")) {
					List<String> segments = uri.getPathSegments();
					if (segments.size() > 0) {
						filename = segments.get(segments.size() - 1);
					}
				} else if (scheme.equalsIgnoreCase("content")) {
					// For content URIs the display name column is queried, and the cursor is
					// closed in finally even if reading throws.
					Cursor c = BibleApplication.getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
					int nameIndex;
					if (c != null) {
						try {
							if (c.moveToFirst()) {
								nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
								if (nameIndex >= 0) {
									filename = c.getString(nameIndex);
								}
							}
						} finally {
							c.close();
						}
					}
				}
				// True only when a name was found and has a playlist suffix; other schemes leave
				// the filename null, so they give false.
				if (filename != null && PlaylistManager.isPlaylistFile(filename)) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public void doUpdate()
	{
	}

	// The IManager start-up step of this older manager.
	public void initialize()
	{
		// Loads only once; later calls do nothing because the list is already non-null.
		if( !isInitialized() ) {
			_logger.info("Initializing Playlist Manager.");
			_logger.info("Playlists path set to '" + _path + "'.");

			loadPlayLists();
		}
	}

	@Override
	public boolean isInitialized()
	{
		return _playlists != null;
	}

	@Override
	public void shutdown()
	{

	}


	public List<Playlist> getPlaylists()
	{
		// Builds a new list without hidden playlists, so callers cannot change the internal list
		// through it.
		ArrayList<Playlist> visible = null;
		if( _playlists != null ) {
			visible = new ArrayList<Playlist>();
			for( Playlist playlist : _playlists ){
				if( !playlist.isHidden() )
					visible.add(playlist);
			}
		}

		return visible;
	}

	public Playlist getPlaylist(String uuid)
	{
		if( _playlists != null ) {
			for (Playlist playlist : _playlists) {
				// The UUID match ignores case, and the first match wins.
				if (playlist.getUUID().equalsIgnoreCase(uuid)) {
					return playlist;
				}
			}
		}
		return null;
	}

	public boolean addPlaylist(Playlist playlist)
	{
		return addPlaylist(playlist, false);
	}

	public boolean addPlaylist(Playlist playlist, boolean overwrite)
	{
		boolean result = true;

		String filename = playlist.getFilename();
		// A missing name is generated from the playlist name; for example, My List becomes My
		// List.pl2, or My List_1.pl2 if that file exists.
		if( filename == null || filename.length() == 0 ) {
			playlist.setFilename(PlaylistManager.generateUniqueFilename(playlist.getName()));
		}

		int index = -1;
		// Relies on initialize having run, because the list is dereferenced here.
		for( int i = 0; i < _playlists.size(); ++i ) {
			if( playlist.getUUID().equalsIgnoreCase(_playlists.get(i).getUUID()) ) {
				index = i;
				break;
			}
		}

		if( index == -1 ) {
			_playlists.add(playlist);
		} else if( overwrite ) {
			// Replacing keeps the old filename and list position, so the existing file is
			// overwritten instead of a second file being created.
			playlist.setFilename(_playlists.get(index).getFilename());
			_playlists.remove(index);
			_playlists.add(index, playlist);
		} else {
			_logger.error("Failed to save playlist '" + playlist.getFilename() + "'.\nPlaylist already exists and overwrite = false.");
			result = false;
		}

		if( result ) {
			try {
				// A failed write is only logged: the result stays true, and the playlist remains
				// in the list and is still passed to sync.
				String xmlPlaylist = playlist.serialize();
				FileUtils.write(xmlPlaylist, FileUtils.combine(_path, playlist.getFilename()));

				sendNotification(ACTION_PLAYLIST_ADDED, playlist.getUUID());
			} catch (IOException | XmlPullParserException e) {
				_logger.error("Failed to save playlist '" + playlist.getFilename() + "'.", e);
			}

			Managers.get(SyncManager.class).addPlaylist(playlist);
		}

		return result;
	}

	public boolean removePlaylist(Playlist playlist)
	{
		boolean result = true;
		String path = FileUtils.combine(_path, playlist.getFilename());
		// Memory, broadcast and sync are updated only when the file delete succeeds.
		if( FileUtils.delete(path) ) {
			_playlists.remove(playlist);

			if( !playlist.isHidden() ) {
				sendNotification(ACTION_PLAYLIST_REMOVED, playlist.getUUID());
			}

			Managers.get(SyncManager.class).removePlaylist(playlist);
		} else {
			_logger.error("Failed to delete playlist (" + path + ").");
			result = false;
		}

		return result;
	}

	private void loadPlayLists()
	{
		try
		{
			// A fresh list replaces the old one, so a reload after sync drops playlists whose
			// files are gone.
			_playlists = new ArrayList<Playlist>();

			// The legacy copy runs before the existence check, so if it creates the directory, the
			// bundled playlists are not installed.
			importLegacyPlaylists();

			if( !FileUtils.exists(_path) ) {
				installPlaylists();
			}

			String[] files = FileUtils.list(_path);
			if( files != null ) {
				for (String file : files) {
					// Only names ending in .pl2 are loaded, and parsed playlists with no sections
					// are skipped.
					if (file.toLowerCase().endsWith(".pl2")) {
						String filepath = FileUtils.combine(_path, file);
						try {
							_logger.info("Loading playlist: '" + file + "'.");
							String xmlPlaylist = FileUtils.read(filepath);
							Playlist playlist = new Playlist(xmlPlaylist);
							playlist.setFilename(file);
							if( playlist.getSectionCount() > 0 ) {
								_playlists.add(playlist);
								_logger.info("Loaded playlist: '" + file + "'.\n" + playlist);
							}
						} catch (RuntimeException e) {
							_logger.error("Failed to read playlist: " + file, e);
						} catch (Exception e) {
							_logger.error("Failed to parse playlist: " + file, e);
						}
					}
				}
			}
		}
		catch( RuntimeException e )
		{
			_logger.error("Failed to get dir list." + e.getMessage());
		}
	}

	private void installPlaylists() {
		try {
			// Copies every bundled asset file into the new playlist directory.
			if( !FileUtils.exists(_path) ) {
				String assetPlaylistsDir = "/android_asset/playlists";
				String[] files = FileUtils.list(assetPlaylistsDir);
				for( String file : files ) {
					String src = FileUtils.combine(assetPlaylistsDir, file);
					String dest = FileUtils.combine(_path, file);

					FileUtils.copy(src, dest);
				}
			}
		} catch (RuntimeException e) {
			_logger.error("Failed to install playlists.", e);
		}
	}

	private void importLegacyPlaylists() {
		StorageManager sm = Managers.get(StorageManager.class);
		String legacyPlaylistDir = sm.getLegacyAbsolutePath("playlists");
		if (legacyPlaylistDir != null ) {

			if( FileUtils.exists(legacyPlaylistDir) ) {
				try {
					FileUtils.copy(legacyPlaylistDir, _path, true);
					_logger.info("Imported legacy playlists.");
				} catch (RuntimeException e) {
					_logger.error("Filed to import legacy playlists.", e);
				}
			}
		}
	}

	public static String generateUniqueFilename(String filename) {
		String candidate;
		int index = 0;
		// Tries the base name, then base_1, base_2 and so on, until no file with that name exists
		// in the playlist directory.
		do {
			if( index == 0 ) {
				candidate = PlaylistManager.sanitizeFilenameString(filename) + ".pl2";
			} else {
				candidate = PlaylistManager.sanitizeFilenameString(filename) + "_" + index + ".pl2";
			}
			index++;
		} while( FileUtils.exists(FileUtils.combine(_path, candidate)) );

		return candidate;
	}

	private static String sanitizeFilenameString(String filename) {
		// In the regex the backslash escapes the question mark, so the characters / ? % * | " < >
		// : are removed; for example, a:b? becomes ab.
		String expression = "[/\\?%*|\"<>:]";
		return filename.replaceAll(expression, "");
	}


	public void importPlaylist(final Context context, String playlistXML) {
		try {
			final Playlist newPlaylist = new Playlist(playlistXML);

			Playlist existingPlaylist = getPlaylist(newPlaylist.getUUID());
			if( existingPlaylist != null ) {
				// UUID matches an existing playlist, ask user what to do.
				new AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.playlist_already_exists_import_msg_title))
						.setMessage(context.getString(R.string.playlist_exists_msg, newPlaylist.getName()))
						.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

							}
						})

						.setPositiveButton(context.getString(R.string.replace_existing_playlist), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Overwrite mode reuses the existing playlist's filename and slot.
								addPlaylist(newPlaylist, true);
							}
						})

						.setNeutralButton(context.getString(R.string.keep_both_playlists), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// A new random UUID makes addPlaylist find no match and add the
								// playlist as a separate entry.
								newPlaylist.setUUID(UUID.randomUUID().toString());
								addPlaylist(newPlaylist);
							}
						})
						.create()
						.show();
			} else {
				// No playlist has this UUID, so it is added directly and the user sees a
				// confirmation.
				addPlaylist(newPlaylist);

				new AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.playlist_imported))
						.setMessage(context.getString(R.string.imported_msg_format, newPlaylist.getName()))
						.setPositiveButton(context.getString(R.string.ok), null)
						.show();
			}
		} catch ( Exception e ) {
			// Any failure, including XML that cannot be parsed, ends in this error dialog.
			new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.error_string))
					.setMessage(context.getString(R.string.error_importing_playlist))
					.setPositiveButton(context.getString(R.string.ok), null)
					.show();

			_logger.error("Error importing playlist", e);
		}
	}


	private void sendNotification(String message, String object)
	{
		// The message becomes the intent action, which receivers filter on.
		Intent intent = new Intent(message);
		intent.putExtra(PLAYLIST_UUID, object);

		LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
	}

	private class SyncEvents extends SyncManager.ContentSyncEvent
	{
		@Override
		public void onContentSyncFinished( boolean bContentUpdated ){
			// Reloads only when the sync reports changed content.
			if( bContentUpdated ) {
				loadPlayLists();
			}
		}
	}
}
