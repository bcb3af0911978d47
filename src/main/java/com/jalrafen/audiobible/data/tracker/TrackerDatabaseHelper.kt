/*
 * Reads and writes reading trackers and their per-book chapter progress through one shared Room
 * database. Loading turns TrackerInfo rows into Tracker objects and attaches TrackerBookStatus
 * lists built from TrackerBookInfo rows. Results come either as one-off lists or as flows that
 * rebuild and send a value each time the DAO's flow emits. Saving goes the other way inside one
 * transaction and decides, per tracker and per book, whether the change needs syncing. Background
 * work runs on the IO dispatcher through this object's own coroutine scope.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Room
import androidx.room.withTransaction
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.Bible
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object TrackerDatabaseHelper : CoroutineScope {

    val logger: Logger = LoggerFactory.getLogger(TrackerDatabaseHelper::class.java)
    /**
     * The database is built when this object is first initialised. An instance already held in
     * TrackerDatabase.instance is reused. Otherwise a new one is built under a lock on the class
     * and stored back there.
     */
    val database: TrackerDatabase = BibleApplication.context().let { context ->
        TrackerDatabase.instance ?: synchronized(TrackerDatabase::class) {
            Room.databaseBuilder(context.applicationContext, TrackerDatabase::class.java, "TrackerDatabase.db")
                .build()
                .also { TrackerDatabase.instance = it }
        }
    }

    // A fresh job is created on every access
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    /**
     * Looking the row up first means nothing happens when no tracker has this id.
     */
    fun deleteTracker(trackerId: Long) {
        database.trackerInfoDao.getById(trackerId)?.let { database.trackerInfoDao.delete(it) }
    }

    /**
     * Position comes from the order the DAO returns rows in, so index 0 is the first tracker with
     * the given gone status. Each tracker costs one extra query to load its book statuses by
     * rowId.
     */
    fun getTrackers(isGone: Boolean): ArrayList<Tracker> {
        return ArrayList(
            database.trackerInfoDao.getByGoneStatus(isGone).mapIndexed { index, info ->
                Tracker.fromTrackerInfo(info).apply {
                    position = index
                    bookStatuses = getBookStatuses(info.rowId)
                }
            }
        )
    }

    /**
     * Builds one status per stored book row of the tracker, replacing a null book, chapter count
     * or completed value with 0, 0 or false.
     */
    fun getBookStatuses(trackerId: Long): ArrayList<TrackerBookStatus> {
        return ArrayList<TrackerBookStatus>().apply {
            database.trackerBookInfoDao.findByTrackerId(trackerId).forEach { trackerBookInfo ->
                val cc = trackerBookInfo.chapterCount ?: 0
                val status = TrackerBookStatus(
                    trackerBookInfo.book ?: 0,
                    cc,
                    trackerBookInfo.completed ?: false
                ).apply {
                    id = trackerId
                    serverId = trackerBookInfo.serverId
                    timestamp = trackerBookInfo.timestamp
                    requiresSync = trackerBookInfo.requiresSync
                    val flags = trackerBookInfo.chapterFlags
                    // Chapter flags come out as one char per chapter. A completed book is all '1';
                    // otherwise the stored flags are copied as they are; with no stored flags
                    // every chapter is '0'. For example, chapterCount 3 with completed true yields
                    // ['1','1','1'] whatever flags were stored.
                    chapterFlags = when {
                        completed -> ArrayList<Char>(cc).apply {
                            repeat(cc) { add('1') }
                        }
                        flags != null -> ArrayList<Char>(flags.length).apply {
                            flags.forEach { add(it) }
                        }
                        else -> ArrayList<Char>(cc).apply {
                            repeat(cc) { add('0') }
                        }
                    }
                }
                add(status)
            }
        }
    }

    /**
     * Saves a tracker and its book statuses asynchronously. The returned Deferred fails with the
     * same exception that gets logged. A tracker with no serverId counts as new, and a new tracker
     * is flagged for sync only when force is set.
     */
    fun storeTracker(tracker: Tracker, force: Boolean): Deferred<Unit> {
        val new = tracker.serverId == null
        return async {
            try {
                // One transaction makes the tracker row, its book rows and the final tracker write
                // commit together or not at all.
                database.withTransaction {
                    // When rowId is null or matches no row, a blank TrackerInfo is inserted first,
                    // so its generated rowId exists before any book row points at it.
                    val trackerInfo: TrackerInfo = tracker.rowId?.let { database.trackerInfoDao.findById(it) } ?: TrackerInfo(
                        0L, tracker.translation, null, false, false, false, false, null, tracker.bookCount, null, tracker.name, false, ""
                    ).apply {
                        rowId = database.trackerInfoDao.upsert(this)
                    }
                    trackerInfo.apply {
                        // The order of cases matters: force wins, then a new tracker is not
                        // flagged, and only then are stored fields compared with the incoming
                        // ones. For example, renaming a tracker that has a serverId, with force
                        // false, gives true from the name check.
                        requiresSync = when {
                            force -> true
                            new -> false
                            this.name != tracker.name || this.isActive != tracker.isActive || this.translation != tracker.translation -> true
                            this.bookCount== null || this.bookCount != tracker.bookCount || this.completed != tracker.completed || this.template != tracker.template -> true
                            else -> false
                        }
                        this.name = tracker.name
                        this.position = tracker.position
                        this.template = tracker.template
                        this.translation = tracker.translation
                        this.bookCount = tracker.bookCount
                        this.isActive = tracker.isActive ?: false
                        this.isGone = tracker.isGone ?: false
                        this.autoCreated = tracker.autoCreated ?: false
                        this.completed = tracker.completed ?: false
                        this.serverId = tracker.serverId
                        this.timestamp = tracker.timestamp
                    }
                    // Book rows are matched by book number and bookStatus.id, which
                    // getBookStatuses fills with the tracker id. A status with a null id always
                    // gets a freshly built row.
                    tracker.bookStatuses?.forEach { bookStatus ->
                        var trackerBookInfo: TrackerBookInfo? = bookStatus.id?.let { database.trackerBookInfoDao.findByBookAndTrackerId(bookStatus.bookNumber, it) }
                        if (trackerBookInfo == null) {
                            trackerBookInfo = TrackerBookInfo(0L, 0L, false, bookStatus.bookNumber, bookStatus.chapterCount, "0".repeat(bookStatus.chapterCount), null, false, "")
                        }
                        // A freshly built row has localTrackerId 0, which marks it as never
                        // stored. Unless the status itself asks for sync, such a row is therefore
                        // not flagged.
                        val isNew = trackerBookInfo.localTrackerId == 0L
                        val flags = bookStatus.chapterFlags.joinToString("")
                        trackerBookInfo.requiresSync = when {
                            bookStatus.requiresSync ?: false -> true
                            isNew -> false
                            trackerBookInfo.chapterCount != bookStatus.chapterCount || trackerBookInfo.completed != bookStatus.completed || trackerBookInfo.chapterFlags != flags -> true
                            else -> false
                        }
                        trackerBookInfo.completed = bookStatus.completed
                        trackerBookInfo.chapterCount = bookStatus.chapterCount
                        trackerBookInfo.chapterFlags = flags
                        trackerBookInfo.serverId = tracker.serverId
                        trackerBookInfo.timestamp = bookStatus.timestamp
                        trackerBookInfo.localTrackerId = trackerInfo.rowId
                        trackerBookInfo.book = bookStatus.bookNumber
                        database.trackerBookInfoDao.upsert(trackerBookInfo)
                    }
                    // The tracker row is written last, after its book rows, with the fields and
                    // sync flag set above.
                    database.trackerInfoDao.upsert(trackerInfo)
                }
            } catch (exception: Exception) {
                logger.error("Failed to store tracker '${tracker.name}'", exception)
                throw exception
            }
        }
    }

    /**
     * Each new TrackerInfo the DAO emits for this id causes the book statuses to be read again.
     * The rebuilt Tracker is then sent from the main dispatcher.
     */
    fun getTracker(trackerId: Long): Flow<Tracker> {
        val tracker = channelFlow<Tracker> {
            withContext(Dispatchers.IO) {
                database.trackerInfoDao.observeById(trackerId).collect { info ->
                    withContext(Dispatchers.IO) {
                        val t = Tracker.fromTrackerInfo(info)
                        t.bookStatuses = getBookStatuses(trackerId)
                        withContext(Dispatchers.Main) {
                            send(t)
                        }
                    }
                }
            }
        }
        return tracker
    }

    /**
     * Sends a fully rebuilt list on each emission of observeAll. Position is taken from the order
     * of rows within that emission.
     */
    fun getTrackers(): Flow<List<Tracker>> {
        val trackers = channelFlow<List<Tracker>> {
            withContext(Dispatchers.IO) {
                database.trackerInfoDao.observeAll().collect { trackerInfos ->
                    withContext(Dispatchers.IO) {
                        val trackers = ArrayList<Tracker>(trackerInfos.size)
                        var pos = 0
                        trackerInfos.forEach { info ->
                            val tracker = Tracker.fromTrackerInfo(info)
                            tracker.position = pos++
                            tracker.bookStatuses = getBookStatuses(info.rowId)
                            trackers.add(tracker)
                        }
                        withContext(Dispatchers.Main) {
                            send(trackers)
                        }
                    }
                }
            }
        }
        return trackers
    }

    /**
     * Marks the chapter on every active, non-gone tracker for the bible's translation that has not
     * marked it yet. Each changed tracker is stored with force, so it is flagged for sync.
     */
    fun markChapterReadWithBible(bible: Bible, book: Int, chapter: Int) {
        launch {
            withContext(Dispatchers.IO) {
                val trackers = getTrackers(false).filter { tracker -> tracker.isActive == true && tracker.translation == bible.translation }
                trackers.forEach { tracker ->
                    tracker.findBookStatus(book)?.let { pair ->
                        if (!pair.first.isChapterMarked(chapter)) {
                            pair.first.setChapterMarked(chapter, true)
                            storeTracker(tracker, true)
                        }
                    }
                }
            }
        }
    }

    /**
     * A tracker with a null serverId is deleted outright. One with a serverId is kept instead,
     * marked gone and stored with force so the change is flagged for sync.
     */
    fun markOrDeleteTracker(trackerId: Long) {
        launch {
            withContext(Dispatchers.IO) {
                val info = database.trackerInfoDao.getById(trackerId)
                if (info != null) {
                    val tracker = Tracker.fromTrackerInfo(info)
                    tracker.isGone = true
                    tracker.requiresSync = true
                    if (tracker.serverId == null) {
                        deleteTracker(trackerId)
                    } else {
                        storeTracker(tracker, true)
                    }
                }
            }
        }
    }

    fun reorderTrackers() {
        launch {
            withContext(Dispatchers.IO) {
                val trackers = database.trackerInfoDao.getByGoneStatus(true)
            }
        }
    }
}
