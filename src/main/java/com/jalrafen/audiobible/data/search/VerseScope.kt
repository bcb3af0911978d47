/*
 * ALL is the only scope with no matching range field in VerseScopeRanges.
 */
package com.jalrafen.audiobible.data.search

/** Verse-search scopes. */
enum class VerseScope {
    ALL,
    OLD_TESTAMENT,
    NEW_TESTAMENT,
    CURRENT_BOOK,
}
