package com.jalrafen.audiobible.data.search

/** Study Bible resource file names and their located paths. */
class StudyBibleResources {
    companion object {
        const val STUDY_INDEX_FILENAME = "study_slim.si"
        const val BOOK_NAMES_FILENAME = "book_names.json"
        const val VERSES_DB_FILENAME = "verses.db"
    }

    /**
     * StudyBibleCapability builds this after checking that all three files exist.
     */
    data class Located(
        val studyIndexPath: String,
        val versesPath: String,
        val bookNamesPath: String,
    )
}
