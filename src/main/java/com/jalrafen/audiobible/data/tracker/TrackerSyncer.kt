/*
 * Sync runs start at requestSync, which appSyncListener and eventSync call; it refuses while a run
 * is active, before TrackerManager is initialized, while tracker sync is off or while no user is
 * logged in. An accepted run sets the shared syncing flag, tells subscribers it started and runs
 * synchronize on an IO coroutine. synchronize feeds each pulled page to applyServerItem, saves the
 * timestamp it reached, then pushes every changed local tracker as built by toJson and itemName.
 * Rows written from or confirmed by the server get their sync flags cleared by clearSyncFlags, and
 * onSyncCompleted follows on the main thread once the run ends or throws an Exception.
 */
package com.jalrafen.audiobible.data.tracker

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.sync.SyncManager
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.LoginManagerHelper
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.login.UserContentItem
import com.jalrafen.audiobible.util.EventNotifier
import com.jalrafen.audiobible.util.EventSync
import com.jalrafen.audiobible.util.NetworkUtils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Syncs reading trackers with the user's account, as user content items of type "tracker" whose
 * value is the tracker with its book statuses as JSON (the keys TrackerDTO.fromMap reads, plus
 * "books"). Server changes are pulled first, then local changes are pushed.
 */
object TrackerSyncer : CoroutineScope {
    private val logger: Logger? = LoggerFactory.getLogger(TrackerSyncer::class.java)
    private const val TYPE = "tracker"

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    /**
     * True from an accepted requestSync until its coroutine finishes on the main thread; requests
     * arriving meanwhile are dropped, not queued.
     */
    @JvmField var syncing = false
    @JvmField val eventSyncs = TrackerSyncerEventNotifier()

    val appSyncListener: BibleApplication.BibleApplicationEventSync =
        object : BibleApplication.BibleApplicationEventSync() {
        override fun onEnteredBackground() {
            requestSync(SyncType.Normal)
        }

        override fun onEnteredForeground() {
            requestSync(SyncType.Normal)
        }
    }

    val eventSync: LoginManagerHelper.LoginEventSync = object : LoginManagerHelper.LoginEventSync() {
        override fun onLogin() {
            requestSync(SyncType.Normal)
        }
    }

    fun isTrackerSyncEnabled(): Boolean {
        return SyncManager.isContentSyncEnabled() && UserSettings.getBoolean("contentSyncTrackers")
    }

    fun requestSync(type: SyncType) {
        if (syncing || !TrackerManager.isInitialized() || !isTrackerSyncEnabled() ||
            !LoginManager.getInstance().isLoggedIn) {
            logger?.info("Skipping tracker sync request.")
            return
        }
        syncing = true
        eventSyncs.notifyEvent { it.onSyncStarted() }
        launch {
            try {
                synchronize(type)
            } catch (e: Exception) {
                logger?.error("Tracker sync failed: " + e.message)
            }
            // Reached after success or a caught Exception alike, so a failed run does not leave
            // syncing stuck at true.
            withContext(Dispatchers.Main) {
                syncing = false
                eventSyncs.notifyEvent { it.onSyncCompleted() }
            }
        }
    }

    private suspend fun synchronize(type: SyncType) {
        val properties = TrackerDatabaseHelper.database.trackerPropertyDao()
        val helper: LoginManagerHelper = LoginManager.getInstance()
        var lastTimestamp = properties.getProperty("tracker_timestamp")?.value ?: ""
        // ForceExistingToUpdate pulls from an empty timestamp and, in applyServerItem, lets server
        // content replace local trackers that have equal timestamps or unpushed edits.
        if (type == SyncType.ForceExistingToUpdate) {
            lastTimestamp = ""
        }

        // Pull server changes.
        val local = TrackerDatabaseHelper.getTrackers(false) + TrackerDatabaseHelper.getTrackers(true)
        // With no network reported no page is requested, but the timestamp is still written back
        // as it stands.
        var moreData = NetworkUtils.isNetworkAvailable()
        while (moreData) {
            val response = NetworkHelper.get("GetUserContentForType/" + helper.user.id + "/" +
                    NetworkHelper.encode(TYPE) + NetworkHelper.encode(lastTimestamp))
            // Stops on an error; the timestamp reached by earlier pages is still saved below, so
            // the next run continues from there.
            if (response.hasError()) {
                break
            }
            val userItems = response.json.optJSONArray("userItems")
            if (userItems != null) {
                for (index in 0 until userItems.length()) {
                    UserContentItem.fromJSONObject(userItems.optJSONObject(index))?.let { item ->
                        if (item.type == TYPE) {
                            applyServerItem(item, local, type)
                        }
                    }
                }
            }
            moreData = response.json.optBoolean("moreData")
            lastTimestamp = response.json.optString("serverTimestamp", lastTimestamp)
        }
        properties.setProperty("tracker_timestamp", lastTimestamp)

        // Push local changes: trackers never sent, or changed since.
        for (tracker in TrackerDatabaseHelper.getTrackers(false) + TrackerDatabaseHelper.getTrackers(true)) {
            // Example: a tracker with a serverId and requiresSync false, but one book status with
            // requiresSync true, is pushed; a tracker without a serverId always is.
            val changed = tracker.requiresSync == true || tracker.serverId == null ||
                    tracker.bookStatuses?.any { it.requiresSync == true } == true
            if (!changed) {
                continue
            }
            if (tracker.isGone == true && tracker.serverId == null) {
                tracker.rowId?.let { TrackerDatabaseHelper.deleteTracker(it) }
                continue
            }
            // One try per tracker: a failure is logged, that tracker's flags stay set and the loop
            // goes on with the next.
            try {
                val item = UserContentItem()
                item.id = tracker.serverId ?: ""
                item.type = TYPE
                item.name = itemName(tracker)
                item.isDeleted = tracker.isGone == true
                item.value = toJson(tracker).toString()
                val synced = LoginManager.getInstance().syncUserContentItem(item)
                // A null reply changes nothing locally, so the tracker is pushed again on the next
                // run.
                if (synced != null) {
                    if (tracker.isGone == true) {
                        tracker.rowId?.let { TrackerDatabaseHelper.deleteTracker(it) }
                    } else {
                        tracker.serverId = synced.id
                        tracker.timestamp = synced.timestamp
                        TrackerDatabaseHelper.storeTracker(tracker, false).await()
                        clearSyncFlags(tracker)
                    }
                }
            } catch (e: Exception) {
                logger?.error("Error pushing tracker to server: " + e.message)
            }
        }
    }

    /**
     * Stores a tracker received from the server, unless the matching local tracker has changes
     * of its own that were not pushed yet (then the push sends them).
     */
    private suspend fun applyServerItem(item: UserContentItem, local: List<Tracker>, type: SyncType) {
        // Matched by serverId first, else by an unpushed tracker whose itemName equals the item
        // name, so the server copy of a local tracker is adopted rather than added again; e.g.
        // translation T1 and name Daily match an item named T1:Daily.
        val existing = local.firstOrNull { it.serverId != null && it.serverId == item.id }
            ?: local.firstOrNull { it.serverId == null && itemName(it) == item.name }
        // An equal timestamp means this version is already stored; this test comes before the
        // deletion test.
        if (existing != null && existing.timestamp == item.timestamp && type != SyncType.ForceExistingToUpdate) {
            return
        }
        if (item.isDeleted) {
            existing?.rowId?.let { TrackerDatabaseHelper.deleteTracker(it) }
            return
        }
        // In a Normal sync unpushed local edits win: only the server id is taken, so the push
        // updates that item instead of creating another.
        if (existing != null && existing.requiresSync == true && type != SyncType.ForceExistingToUpdate) {
            existing.serverId = item.id
            return
        }
        // A value that is not a JSON object leaves the local data untouched.
        val json = try { JSONObject(item.value) } catch (e: Exception) { null } ?: return
        val map = HashMap<String, Any?>()
        json.keys().forEach { key -> map[key] = json.opt(key) }
        map["id"] = item.id
        map["timestamp"] = item.timestamp
        val dto = TrackerDTO.fromMap(map) ?: return
        val tracker = existing ?: Tracker(dto.name, dto.translation)
        tracker.name = dto.name
        tracker.translation = dto.translation
        tracker.template = dto.template
        tracker.bookCount = dto.bookCount
        tracker.autoCreated = dto.autoCreated
        tracker.completed = dto.completed
        tracker.isActive = dto.isActive
        tracker.isGone = dto.isDeleted
        tracker.serverId = dto.serverID
        tracker.timestamp = dto.serverTimestamp
        // The server list replaces all book statuses; with no books key the tracker ends up with
        // none. Non-object entries are skipped and missing numbers read as 0.
        val books = json.optJSONArray("books") ?: JSONArray()
        val statuses = ArrayList<TrackerBookStatus>()
        for (index in 0 until books.length()) {
            val b = books.optJSONObject(index) ?: continue
            val dtoBook = BookStatusDTO(b.optInt("bookNumber"), b.optInt("chapterCount"), b.optString("chapterFlags"),
                dto.serverID, b.optString("timestamp"), b.optBoolean("completed"))
            val status = TrackerBookStatus(dtoBook.bookNumber, dtoBook.chapterCount, dtoBook.completed)
            status.id = tracker.rowId
            status.setChapterFlags(dtoBook.chapterFlags)
            status.timestamp = dtoBook.timestamp
            statuses.add(status)
        }
        tracker.bookStatuses = statuses
        TrackerDatabaseHelper.storeTracker(tracker, false).await()
        clearSyncFlags(tracker)
    }

    /** The rows just written match the server, so nothing of them is to be pushed. */
    private fun clearSyncFlags(tracker: Tracker) {
        val database = TrackerDatabaseHelper.database
        // Found by rowId; without one, the last info row with the same gone status and serverId is
        // used; with neither, nothing is cleared.
        val info = tracker.rowId?.let { database.trackerInfoDao.findById(it) }
            ?: database.trackerInfoDao.getByGoneStatus(tracker.isGone == true)
                .lastOrNull { it.serverId == tracker.serverId }
            ?: return
        info.requiresSync = false
        database.trackerInfoDao.upsert(info)
        database.trackerBookInfoDao.findByTrackerId(info.rowId).forEach { book ->
            book.requiresSync = false
            database.trackerBookInfoDao.upsert(book)
        }
    }

    /**
     * Example: translation T1 and name Daily give T1:Daily; both null give a lone colon.
     */
    private fun itemName(tracker: Tracker): String {
        return (tracker.translation ?: "") + ":" + (tracker.name ?: "")
    }

    /**
     * Writes the keys applyServerItem reads back; nulls become empty strings, false or 0.
     */
    private fun toJson(tracker: Tracker): JSONObject {
        val json = JSONObject()
        json.put("name", tracker.name ?: "")
        json.put("translation", tracker.translation ?: "")
        // Example: a null bookCount with three book statuses sends 3; with no statuses either, 0.
        json.put("bookCount", tracker.bookCount ?: (tracker.bookStatuses?.size ?: 0))
        json.put("autoCreated", tracker.autoCreated == true)
        json.put("completed", tracker.completed == true)
        json.put("active", tracker.isActive == true)
        json.put("deleted", tracker.isGone == true)
        json.put("template", tracker.template ?: "")
        val books = JSONArray()
        tracker.bookStatuses?.forEach { status ->
            val b = JSONObject()
            b.put("bookNumber", status.bookNumber)
            b.put("chapterCount", status.chapterCount)
            b.put("chapterFlags", status.chapterFlags.joinToString(""))
            b.put("completed", status.completed)
            b.put("timestamp", status.timestamp ?: "")
            books.put(b)
        }
        json.put("books", books)
        return json
    }

    enum class SyncType {
        Normal,
        ForceExistingToUpdate
    }

    /**
     * Both callbacks do nothing by default, so a subscriber overrides only the one it needs.
     */
    abstract class TrackerSyncerEventSync : EventSync() {
        open fun onSyncStarted() {}

        open fun onSyncCompleted() {}
    }

    class TrackerSyncerEventNotifier : EventNotifier<TrackerSyncerEventSync>()
}
