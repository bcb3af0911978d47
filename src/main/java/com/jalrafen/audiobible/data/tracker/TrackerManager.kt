/*
 * Keeps the reading trackers for the app: an in-memory list of trackers is loaded once at start-up
 * and extended when a translation first needs one. Verse-level reading is recorded in chapter
 * markers, and a chapter is written to the tracker database only once all its verses are marked.
 * Writes are launched on TrackerDatabaseHelper's scope, and callers learn of changes through
 * eventNotifier. initialize must run before postInitialize, which registers login sync and
 * requests a sync, and shutdown undoes both registrations and clears the flag so initialize can
 * run again.
 */
package com.jalrafen.audiobible.data.tracker

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.IManager
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.EventNotifier
import com.jalrafen.audiobible.util.EventSync
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.slf4j.LoggerFactory

object TrackerManager : IManager, CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    private var initialized = false
    override fun isInitialized(): Boolean = initialized

    /**
     * Listeners subscribe here and get onChanged after a tracker is marked or deleted, and once at
     * postInitialize.
     */
    class TrackerManagerEventNotifier : EventNotifier<TrackerManagerEventSync>()
    abstract class TrackerManagerEventSync : EventSync() {
        open fun onChanged() {
        }
    }
    @JvmField val eventNotifier = TrackerManagerEventNotifier()

    private val logger = LoggerFactory.getLogger(TrackerManager::class.java)

    /**
     * Trackers without an id are skipped, since nothing can be addressed in the database;
     * listeners are notified only after the database call returns, inside the launched block.
     */
    fun markOrDelete(tracker: Tracker) {
        val id = tracker.id ?: return
        TrackerDatabaseHelper.launch { markOrDeleteTrackerBlock(id.toLong()) }
    }

    /**
     * The flow emits exactly one value per collection and then completes, so it is a one-shot read
     * rather than a live query.
     */
    fun getTracker(id: Long): Flow<Tracker> {
        return flow { emit(getTrackerBlock(id)) }
    }

    fun getTrackers(): Flow<List<Tracker>> {
        return flow { emit(getTrackersBlock()) }
    }

    /**
     * Does nothing while the tracker cache is still null, i.e. before the start-up flow has
     * delivered; a newly created tracker is stored and appended to the cache so a second call for
     * the same translation finds it.
     */
    @JvmStatic
    fun ensureTracker(bible: Bible?) {
        bible?.let { b ->
            with(trackers ?: return) {
                // Create an active tracker for this translation only if none exists yet
                if (find { it.active == true && it.translation == b.translation } == null) {
                    val tracker = Tracker.create(b.name, active = true, enabled = true, b)
                    TrackerDatabaseHelper.storeTracker(tracker, true)
                    trackers = this + tracker
                }
            }
        }
    }

    /**
     * Verse and book/chapter positions are zero-based here, and the database helper gets them plus
     * one, e.g. book 0, chapter 2 becomes book 1, chapter 3. An omitted chapter counts as complete
     * at once, and an out-of-range verse marks nothing.
     */
    fun markChapterRead(bible: Bible?, position: BiblePosition) {
        bible?.let { b ->
            with (b.getChapter(position)) {
                if (this != null) {
                    var complete = false
                    if (this.omitted) {
                        complete = true
                    }
                    else if (this.isAvailable() && position.verse >= 0 && position.verse < this.verseCount) {
                        // Markers are created lazily, one false per verse, so a three-verse
                        // chapter is complete only after verses 0, 1 and 2 have each been marked.
                        if (this.markers == null) {
                            val markers = ArrayList<Boolean>(this.verseCount)
                            for (i in 0 until this.verseCount) {
                                markers.add(false)
                            }
                            this.setChapterMarkers(markers)
                        }
                        with (this.markers) {
                            if (this != null) {
                                set(position.verse, true)
                                complete = (!contains(false))
                            }
                        }
                    }
                    if (complete) {
                        TrackerDatabaseHelper.launch {
                            markChapterReadWithBibleBlock(
                                b,
                                position.book + 1,
                                position.chapter + 1
                            )
                        }
                    }
                }
            }
        }
    }


    // The database is read off the main thread, whichever thread collects the flow.
    private suspend fun getTrackerBlock(id: Long): Tracker = withContext(Dispatchers.IO) {
        val tracker = Tracker.fromTrackerInfo(TrackerDatabaseHelper.database.trackerInfoDao.findById(id))
        tracker.bookStatuses = TrackerDatabaseHelper.getBookStatuses(id)
        tracker
    }

    private suspend fun getTrackersBlock(): List<Tracker> = withContext(Dispatchers.IO) { TrackerDatabaseHelper.getTrackers(false) }

    private fun markOrDeleteTrackerBlock(id: Long) {
        TrackerDatabaseHelper.markOrDeleteTracker(id)
        eventNotifier.notifyEvent { it.onChanged() }
    }

    private fun markChapterReadWithBibleBlock(bible: Bible, book: Int, chapter: Int) {
        TrackerDatabaseHelper.markChapterReadWithBible(bible, book, chapter)
    }

    /**
     * Cached trackers are written on the main dispatcher by the start-up collector and read and
     * replaced by ensureTracker.
     */
    private var syncJob: Job? = null
    private var trackers: List<Tracker>? = null

    /**
     * Guarded by the flag so a second call is a no-op; on a television the flag is still set but
     * the database, app sync and tracker cache are never set up.
     */
    fun initialize() {
        if (!initialized) {
            logger?.info("Tracker initialized.")
            initialized = true
            if (!DeviceUtils.isTelevision()) {

                TrackerDatabaseHelper.logger?.info("Tracker DB version = ${TrackerDatabaseHelper.database.openHelper.writableDatabase.version}")

                BibleApplication.addSync(TrackerSyncer.appSyncListener)

                // Because getTrackers emits once, this fills the cache a single time; later
                // changes reach the cache only through ensureTracker.
                syncJob = getTrackers().cancellable().onEach { this@TrackerManager.trackers = it }.launchIn(CoroutineScope(Dispatchers.Main + Job()))
            }
        }
    }

    override fun doUpdate() {
    }

    /**
     * Only has effect after initialize, and it notifies listeners before the sync is requested so
     * they can show the stored state first.
     */
    override fun postInitialize() {
        if (initialized) {
            logger?.info("Tracker post-initialize.")
            eventNotifier.notifyEvent { it.onChanged() }
            LoginManager.getInstance()?.addSync(TrackerSyncer.eventSync)
            TrackerSyncer.requestSync(TrackerSyncer.SyncType.Normal)
        }
    }

    /**
     * The tracker cache is left as it is, so it survives a later initialize until the new load
     * replaces it.
     */
    override fun shutdown() {
        if (initialized) {
            logger?.info("Tracker shutting down.")
            syncJob?.cancel()
            syncJob = null
            BibleApplication.removeSync(TrackerSyncer.appSyncListener)
            LoginManager.getInstance()?.removeSync(TrackerSyncer.eventSync)
            initialized = false
        }
    }
}
