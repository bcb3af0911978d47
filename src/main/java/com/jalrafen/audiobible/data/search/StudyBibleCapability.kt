/*
 * Decides whether the active Bible gets advanced search. It checks the index flag, then checks for
 * three resource files under the Bible's base path, then tries to build a StudyBibleSearchEngine
 * over two read-only StudyDb handles, the loaded book names and a text directory. A false flag, a
 * missing file or any throwable while building the engine gives Basic, so callers get a capability
 * rather than an exception. Only a fully built engine is wrapped in Advanced.
 */
package com.jalrafen.audiobible.data.search

import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.util.FileUtils

/**
 * Capability wiring: a Bible is advanced-capable when it has an advanced
 * search index AND the three resources exist (`study_slim.si`, `verses.db`,
 * `book_names.json`). Otherwise search falls back to basic.
 */
object StudyBibleCapability {

    suspend fun resolve(activeBible: Bible): SearchCapability {
        if (!activeBible.hasAdvancedSearchIndex) {
            return SearchCapability.Basic
        }
        val basePath = activeBible.basePath
        val siPath = FileUtils.resolvePath(basePath, StudyBibleResources.STUDY_INDEX_FILENAME)
        val verseDbPath = FileUtils.resolvePath(basePath, StudyBibleResources.VERSES_DB_FILENAME)
        val bookNamesPath = FileUtils.resolvePath(basePath, StudyBibleResources.BOOK_NAMES_FILENAME)

        // The result is Basic unless all three files exist.
        val resources = if (FileUtils.exists(siPath) && FileUtils.exists(verseDbPath) && FileUtils.exists(bookNamesPath)) {
            StudyBibleResources.Located(
                studyIndexPath = siPath,
                versesPath = verseDbPath,
                bookNamesPath = bookNamesPath,
            )
        } else null

        if (resources == null) return SearchCapability.Basic

        // Catching Throwable means failures in opening either database, loading book names or
        // probeFts all end in Basic.
        val engine = try {
            val studyDb = StudyDb(resources.studyIndexPath)
            val verseDb = StudyDb(resources.versesPath)
            val books = BookNames.loadFromPath(resources.bookNamesPath)
            // The text directory is named "text" and sits beside the study index file, under that
            // file's parent path.
            val textDir = FileUtils.resolvePath(FileUtils.parentPath(resources.studyIndexPath), "text")
            StudyBibleSearchEngine(studyDb, verseDb, books, textDir).also { e ->
                e.probeFts()
                // The verses_fts table is optional; verses.db itself is mandatory.
                e.useVerseFts = runCatching {
                    // A failed probe only sets useVerseFts to false; it does not send the Bible
                    // back to Basic search.
                    verseDb.query("SELECT rowid FROM verses_fts LIMIT 1")
                }.isSuccess
            }
        } catch (_: Throwable) {
            null
        }

        return if (engine != null) SearchCapability.Advanced(engine) else SearchCapability.Basic
    }
}
