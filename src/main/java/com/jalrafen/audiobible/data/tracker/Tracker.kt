package com.jalrafen.audiobible.data.tracker

import com.jalrafen.audiobible.data.bible.Bible

/**
 * A reading tracker: per-book chapter progress for one translation. rowId is the local database ID
 * (null until stored), serverId the ID on the user's account (null until synced).
 */
class Tracker(
    var name: String?,
    var translation: String?
) {
    var rowId: Long? = null
    var serverId: String? = null
    var template: String? = null
    var position: Int? = null
    var bookCount: Int? = null
    var bookStatuses: ArrayList<TrackerBookStatus>? = null
    var completed: Boolean? = null
    var isActive: Boolean? = null
    var isGone: Boolean? = null
    var autoCreated: Boolean? = null
    var requiresSync: Boolean? = null
    var timestamp: String? = null
    var isOral: Boolean? = null

    val id: Long? get() = rowId
    val trackerID: Long? get() = rowId
    val title: String? get() = name
    val abbreviation: String? get() = translation
    val active: Boolean? get() = isActive

    /**
     * The status of the book with this (one-based) number and its index in bookStatuses, or null
     * when the tracker has no such book.
     */
    fun findBookStatus(book: Int): Pair<TrackerBookStatus, Int>? {
        bookStatuses?.forEachIndexed { index, status ->
            if (status.bookNumber == book) {
                return Pair(status, index)
            }
        }
        return null
    }

    companion object {
        /**
         * A null row (e.g. a deleted tracker still observed) gives a tracker without an id.
         */
        @JvmStatic
        fun fromTrackerInfo(info: TrackerInfo?): Tracker {
            val tracker = Tracker(info?.name, info?.translation)
            if (info != null) {
                tracker.rowId = info.rowId
                tracker.serverId = info.serverId
                tracker.template = info.template
                tracker.position = info.position
                tracker.bookCount = info.bookCount
                tracker.completed = info.completed
                tracker.isActive = info.isActive
                tracker.isGone = info.isGone
                tracker.autoCreated = info.autoCreated
                tracker.requiresSync = info.requiresSync
                tracker.timestamp = info.timestamp
            }
            return tracker
        }

        /**
         * A new tracker over every book of the Bible, nothing read yet. Books are numbered from
         * one in the order of Bible.getBooks().
         */
        @JvmStatic
        fun create(name: String?, active: Boolean, enabled: Boolean, bible: Bible): Tracker {
            val tracker = Tracker(name, bible.translation)
            val statuses = ArrayList<TrackerBookStatus>()
            bible.books.forEachIndexed { index, book ->
                statuses.add(TrackerBookStatus(index + 1, book.chapters?.size ?: 0, false))
            }
            tracker.bookStatuses = statuses
            tracker.bookCount = statuses.size
            tracker.isActive = active
            tracker.isGone = !enabled
            tracker.autoCreated = true
            tracker.completed = false
            return tracker
        }
    }
}
