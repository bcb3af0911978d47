/*
 * Gathers bookmarks, highlights, notes and playlists from the content manager into one JSON array,
 * then packs that array and each playlist's file into a zip in the app cache. export builds the
 * array through item, which turns each piece of content and its tag names into a serialized item.
 * The same playlist list is then walked a second time to copy the files. The zip always holds
 * user_content.json first, then entries under playlists/.
 */
package com.jalrafen.audiobible.data.usercontent

import android.content.Context
import com.jalrafen.audiobible.login.UserContentItem
import org.json.JSONArray
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes the user's content in the app's own formats: bookmarks, highlights and notes as the
 * user-content items the sync sends (user_content.json), each playlist as its .pl2 file.
 */
class UserDataExporter {
    companion object {
        /** Writes the zip into the cache's "export" folder and returns it. */
        fun export(context: Context, manager: UserContentManager): File {
            val items = JSONArray()
            // A null list from the manager counts as empty, so a content type with nothing stored
            // adds no items instead of failing.
            for (bookmark in manager.getBookmarks(0) ?: ArrayList()) items.put(item(manager, bookmark, "bookmark", bookmark.position.toDotString(), bookmark.text))
            for (highlight in manager.getHighlights(0) ?: ArrayList()) items.put(item(manager, highlight, "highlight", highlight.position.toDotString(), highlight.color.toString()))
            for (note in manager.getUserNotes(0) ?: ArrayList()) items.put(item(manager, note, "note", note.position.toDotString(), note.text))
            // Kept in a variable because the same list is walked again below to copy the playlist
            // files into the zip.
            val playlists = manager.playlists ?: ArrayList()
            for (playlist in playlists) items.put(item(manager, playlist, "playlist", playlist.uuid, playlist.name, playlist.fileName))

            // mkdirs does nothing when the folder already exists, and FileOutputStream replaces
            // any zip left by an earlier export of the same name.
            val dir = File(context.cacheDir, "export")
            dir.mkdirs()
            val file = File(dir, "user_content.zip")
            // use closes the zip, and the file stream under it, even when a write throws.
            ZipOutputStream(FileOutputStream(file)).use { zip ->
                zip.putNextEntry(ZipEntry("user_content.json"))
                zip.write(items.toString().toByteArray())
                zip.closeEntry()
                for (playlist in playlists) {
                    // A playlist with a null file name, or whose file is missing or is not a
                    // regular file, is skipped here but still appears as an item in the JSON.
                    val source = File(manager.directory, playlist.fileName ?: continue)
                    if (!source.isFile) continue
                    zip.putNextEntry(ZipEntry("playlists/" + playlist.fileName))
                    zip.write(source.readBytes())
                    zip.closeEntry()
                }
            }
            return file
        }

        /**
         * A null name or value becomes an empty string. hasFile is true only when a non-null file
         * name is passed, which only the playlist call can do.
         */
        private fun item(manager: UserContentManager, content: UserContent, type: String, name: String?, value: String?, fileName: String? = null) =
            UserContentItem().apply {
                this.type = type
                this.name = name ?: ""
                this.value = value ?: ""
                this.hasFile = fileName != null
                this.localFile = fileName ?: ""
                this.tags = manager.getTagsForContent(content).map { it.name }
            }.toJson()
    }
}
