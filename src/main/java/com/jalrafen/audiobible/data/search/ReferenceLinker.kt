package com.jalrafen.audiobible.data.search

import unnamed.DensityThresholds

import java.util.regex.Pattern

class ReferenceLinker(val bookNames: BookNames, val linkTarget: DensityThresholds) {

    fun isLinkable(verseId: String): Boolean = linkTarget.isLinkable(verseId)

    /**
     * In verseRefPattern, group 1 is the book, and groups 2 and 3 are chapter and verse. A range
     * end is not captured: "Matt. 6:9-13" gives "Matt", 6 and 9, and "1 John 3:16" gives "1 John".
     * stopWords are all lowercase, so a candidate must be lowercased before checking.
     */
    companion object {
        private val gson = BookNames.gson

        /**
         * A reference: an optional leading book (with an optional 1-3 prefix, an optional
         * "of" phrase and an optional trailing period), then chapter:verse and an optional
         * verse range.
         */
        val verseRefPattern: Pattern = Pattern.compile(
            "(?:\\b((?:[1-3]\\s*)?[A-Za-z][A-Za-z]{1,14}(?:\\s+of\\s+[A-Za-z]{2,8})?)" +
                "\\.?\\s+)?(\\d{1,3}):(\\d{1,3})(?:\\s*[–—-]\\s*\\d{1,3})?"
        )

        /**
         * A bare trailing verse number (or range) after a comma, e.g. the "10" in "Matt 6:9, 10".
         * A number followed by ':' is excluded, since it starts a new chapter:verse reference.
         */
        val verseSuffixPattern: Pattern = Pattern.compile(",\\s*(\\d{1,3})(?:\\s*[–—-]\\s*\\d{1,3})?(?!\\d)(?!\\s*:\\s*\\d)")

        val REFERENCE_PATTERN: Pattern get() = verseRefPattern
        val VERSE_LIST_PATTERN: Pattern get() = verseSuffixPattern
        val CONTINUATION_WORDS: Set<String> get() = stopWords

        /** Words that are never a book name when they stand directly before a reference. */
        val stopWords: Set<String> = setOf(
            "in", "on", "and", "or", "see", "cf", "at", "to", "compare", "with", "also",
            "from", "as", "by", "after", "until", "since",
            "the", "for", "of", "is", "was", "than", "through", "but", "when", "where", "while",
            "during", "about", "between", "like", "esp", "especially",
            "note", "verse", "verses", "v", "vv",
            "cp", "ch", "chap", "chaps", "par", "parallel", "parallels", "following", "recalling", "confirms",
            "anticipates", "chapter", "immediately", "whereas", "against", "above",
            "below", "here", "there", "again", "so", "that", "this", "these")
    }
}
