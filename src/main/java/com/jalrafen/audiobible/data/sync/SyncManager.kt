/*
 * Keeps bookmarks, highlights, notes, playlists and player settings in step with a server account,
 * using a local Room database of sync records as the meeting point. Local edits go through
 * updateContentRecord, updateContentRecordPlaylist and the player-settings writers, which save
 * records marked dirty on the IO dispatcher. requestSync checks the settings, login and manager
 * readiness, then runs synchronize in a coroutine. synchronize first pulls server changes type by
 * type and applies them to the user content and settings, then pushes local records back.
 * Listeners registered in initialize and postInitialize trigger syncs on login and on app
 * background or foreground changes. The shared syncing flag allows one sync at a time until
 * completion is reported on the main thread.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.Room

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.Bookmark
import com.jalrafen.audiobible.data.usercontent.Highlight
import com.jalrafen.audiobible.data.usercontent.Playlist
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContent
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.data.usercontent.UserNote
import com.jalrafen.audiobible.fragment.PlaybackPositionNotifier
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.LoginManagerHelper
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.login.UserContentItem
import com.jalrafen.audiobible.manager.IManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.storage.StorageManager
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.EventNotifier
import com.jalrafen.audiobible.util.EventSync
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.audiobible.util.TimeUtils

import java.io.File
import java.util.zip.ZipException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A single shared object that acts as both a managed app component and the coroutine scope for its
 * own background work.
 */
object SyncManager : IManager, CoroutineScope {
    private val logger: Logger? = LoggerFactory.getLogger(SyncManager::class.java)
    /**
     * Set once by initialize from the shared SyncItemDatabase instance; every DAO call goes
     * through safe calls, so before initialize they do nothing.
     */
    private var database:SyncItemDatabase? = null
    private var initialized = false
    private var postInitialized = false
    /**
     * Set when requestSync starts a sync and cleared on the main thread when synchronize finishes
     * or fails; while true, further requests are skipped.
     */
    @JvmField var syncing = false
    /**
     * Holds "Never" until a sync reads the stored lastSyncTime property or writes a new formatted
     * timestamp.
     */
    @JvmField var lastSyncTime = "Never"
    /**
     * Assigned at the start of synchronize and read while pulling, where ForceExistingToUpdate
     * makes server data overwrite matching local records.
     */
    private lateinit var currentSyncType: SyncType

    @JvmField val instance: SyncManager = this
    @JvmField val eventNotifier = SyncManagerEventNotifier()
    /**
     * Refers to the same notifier as eventNotifier, so listeners added through either name get the
     * same onSyncStarted and onSyncCompleted calls.
     */
    @JvmField val eventSyncs = eventNotifier
    /**
     * Sends the separate ContentSyncEvent callbacks; listeners join it through addEventSync.
     */
    private val statusNotifier = SyncStatusNotifier()
    /**
     * Registered with LoginManager in postInitialize and removed in shutdown.
     */
    val loginEventSync: LoginManagerHelper.LoginEventSync = object : LoginManagerHelper.LoginEventSync() {
        override fun onLogin() {
            if (isContentSyncEnabled()) {
                logger?.info("User logon.")
                // A login starts a normal sync right away, provided the other checks in
                // requestSync also pass.
                requestSync(SyncType.Normal)
            }
        }

        override fun onLogout() {
            if (isContentSyncEnabled()) {
                logger?.info("User logout.")
            }
        }
    }
    /**
     * Registered with PlaybackPositionNotifier in initialize; each notification records the
     * current player state as dirty setting records.
     */
    val playbackPositionEventSync: PlaybackPositionNotifier.PlaybackPositionEventSync =
        object : PlaybackPositionNotifier.PlaybackPositionEventSync() {
        override fun onNotify() {
            if (isContentSyncEnabled() && UserSettings.getBoolean("contentSyncReadingPosition")) {
                if(UserSettings.getBoolean("contentSyncReadingPosition")) {
                    // The records are written on the IO dispatcher and only reach the server on
                    // the next push, not at this point.
                    launch {
                        updatePlayerSettings()
                    }
                }
            }
        }
    }
    /**
     * Registered with BibleApplication in initialize, so both entering the background and
     * returning to the foreground request a normal sync.
     */
    val applicationEventSync: BibleApplication.BibleApplicationEventSync =
        object : BibleApplication.BibleApplicationEventSync() {
        override fun onEnteredBackground() {
            if (isContentSyncEnabled()) {
                logger?.info("enteredBackground")
                requestSync(SyncType.Normal)
            }
        }

        override fun onEnteredForeground() {
            if (isContentSyncEnabled()) {
                logger?.info("enteredForeground")
                requestSync(SyncType.Normal)
            }
        }
    }

    /**
     * Sets each per-type pull timestamp to an empty string, the same value pullServerChanges uses
     * when none is stored, so the next pull of each type starts from that point again.
     */
    fun resetLastSyncTimestamps() {
        launch {
            database?.syncPropertyDao()?.saveValue("bookmark_timestamp", "")
            database?.syncPropertyDao()?.saveValue("highlight_timestamp", "")
            database?.syncPropertyDao()?.saveValue("note_timestamp", "")
            database?.syncPropertyDao()?.saveValue("setting_timestamp", "")
            database?.syncPropertyDao()?.saveValue("playlist_timestamp", "")
        }
    }

    /**
     * Each access builds a new Job on the IO dispatcher, so every launch from this object runs on
     * the IO pool under a Job of its own.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    override fun isInitialized(): Boolean = initialized

    /**
     * Must run before postInitialize; it resets postInitialized on each call, but builds the
     * database and registers listeners only on the first call while not initialized.
     */
    fun initialize() {
        postInitialized = false
        if(!initialized) {
            initialized = true
            val context = BibleApplication.context
            // Reuses a database already stored in SyncItemDatabase.instance, and otherwise builds
            // one file named SyncDatabase.db with the 1-to-2 migration and publishes it there.
            var db = SyncItemDatabase.instance
            if (db == null) {
                synchronized(SyncItemDatabase::class) {
                    val builder = Room.databaseBuilder(context.applicationContext, SyncItemDatabase::class.java, "SyncDatabase.db")
                    builder.addMigrations(SyncItemDatabase.MIGRATION_1_2)
                    db = builder.build()
                    SyncItemDatabase.instance = db
                }
            }
            database = db
            // Playback and application listeners are added here, while the login listener waits
            // for postInitialize.
            PlaybackPositionNotifier.instance.addSync(playbackPositionEventSync)
            BibleApplication.addSync(applicationEventSync)
        }
    }

    override fun doUpdate() {
    }

    /**
     * Marks the second startup stage as done and, once initialize has run, listens for logins and
     * starts a first normal sync.
     */
    override fun postInitialize() {
        postInitialized = true
        if(initialized) {
            LoginManager.getInstance()?.addSync(loginEventSync)
            requestSync(SyncType.Normal)
        }
    }

    /**
     * Removes the three listeners and clears initialized, so a later initialize call registers
     * them again; the database reference is kept.
     */
    override fun shutdown() {
        if(initialized) {
            PlaybackPositionNotifier.instance.removeSync(playbackPositionEventSync)
            BibleApplication.removeSync(applicationEventSync)
            LoginManager.getInstance()?.removeSync(loginEventSync)
            initialized = false
        }
    }

    /**
     * All six conditions must hold: both startup stages of this object and the Library,
     * LoginManager, StorageManager and UserContentManager managers.
     */
    fun areRequiredManagersReady(): Boolean {
        return initialized &&
                postInitialized &&
                Managers.isInitialized(Library::class.java) &&
                Managers.isInitialized(LoginManager::class.java) &&
                Managers.isInitialized(StorageManager::class.java) &&
                Managers.isInitialized(UserContentManager::class.java)
    }

    /**
     * Logs each gating condition, then starts a sync only when the manager is initialized, content
     * sync is enabled, no sync is running, required managers are ready and the user is logged in;
     * otherwise the request is dropped, not queued.
     */
    fun requestSync(type: SyncType) {
        logger?.info("Sync requested: sync manager is " + if(isInitialized()) "enabled" else "not enabled")
        logger?.info("Sync is " + if(isContentSyncEnabled()) "enabled" else "not enabled")
        logger?.info("Sync is currently " + if(syncing) "running" else "not running")
        logger?.info("User is " + if(LoginManager.getInstance().isLoggedIn) "logged into server" else "is not logged in")
        logger?.info("Required managers are " + if(areRequiredManagersReady()) "ready" else "not ready")
        if(!initialized ||
            !isContentSyncEnabled() ||
            syncing ||
            !areRequiredManagersReady() ||
            !LoginManager.getInstance().isLoggedIn) {
            logger?.info("Skipping sync request.")
        } else {
            logger?.info("isSyncing = true")
            // The flag is set on the calling thread before the coroutine starts, so a second
            // request arriving right after this one is already skipped.
            syncing = true
            // Both notifiers report the start before the background work begins; completion is
            // reported from synchronize or from the catch below.
            eventNotifier.notifyEvent { it.onSyncStarted() }
            statusNotifier.notifyContentSyncStarted()
            launch {
                try {
                    synchronize(type)
                } catch (e: Exception) {
                    // A failed sync ends like a finished one, so later requests run again.
                    logger?.error("Sync failed", e)
                    withContext(Dispatchers.Main) {
                        syncing = false
                        currentSyncType = SyncType.Normal
                        eventNotifier.notifyEvent { it.onSyncCompleted(false, false) }
                        statusNotifier.notifyContentSyncFinished(false, false)
                    }
                }
            }
        }
    }

    /**
     * Registers a listener for content-sync start and finish; it is never called for the
     * SyncManagerEventSync events.
     */
    fun addEventSync(sync: ContentSyncEvent) {
        statusNotifier.addSync(sync)
    }

    /**
     * The sync record for a playlist is keyed by its uuid, with its name as the value and its file
     * name kept for upload.
     */
    fun addPlaylist(playlist: Playlist) {
        updateContentRecordPlaylist(playlist.fileName, playlist.uuid, playlist.name, "", false)
    }

    /**
     * Removal keeps the record and marks it deleted and dirty, so the next push can report the
     * deletion to the server.
     */
    fun removePlaylist(playlist: Playlist) {
        updateContentRecordPlaylist(playlist.fileName, playlist.uuid, playlist.name, "", true)
    }

    /**
     * Finds or creates the record keyed by the content type and the position's dot string,
     * overwrites its value, tags and deleted state, and marks it dirty for the next push.
     */
    fun updateContentRecord(position: BiblePosition, type: String, value: String, tags: String, isDeleted: Boolean) {
        launch {
            // Do database updates on IO thread.
            database?.syncItemDao()?.let { dao ->
                val item = database?.syncItemDao()?.findByTypeAndName(type, position.toDotString())
                    ?: createSyncItem(type, position.toDotString())
                // Deleting does not remove the record; the push step sends it with isDeleted set.
                item.isDeleted = isDeleted
                item.isDirty = true
                item.value = value
                item.tags = tags
                dao.save(item)
            }

        }
    }

    /**
     * Same pattern as updateContentRecord, but the record is keyed by the given name under type
     * "playlist" and always flagged as carrying a file.
     */
    fun updateContentRecordPlaylist(fileName: String, name: String, value: String, tags: String, isDeleted: Boolean) {
        launch {
            // Do database updates on IO thread.
            database?.syncItemDao()?.let { dao ->
                val item = database?.syncItemDao()?.findByTypeAndName("playlist", name)
                    ?: createSyncItem("playlist", name)
                item.isDeleted = isDeleted
                item.isDirty = true
                item.hasFile = true
                item.value = value
                item.fileName = fileName
                item.tags = tags
                dao.save(item)
            }
        }
    }

    /**
     * Runs one full sync on the IO dispatcher: records local items when needed, pulls each enabled
     * type, pushes each enabled type, stores the finish time and reports completion on the main
     * thread.
     */
    private suspend fun synchronize(syncType: SyncType) {
        val startTime = System.currentTimeMillis()
        currentSyncType = syncType

        logger?.info("Starting sync:  Database version = " + database?.openHelper?.writableDatabase?.version?.toString())
        // A missing lastSyncTime property is treated as the first sync on this device.
        val property = database?.syncPropertyDao()?.let { dao ->
            dao.getProperty("lastSyncTime")
        }
        // Local content is copied into the sync database on the first sync and on both forced sync
        // types; a normal sync with a stored time only reloads lastSyncTime.
        if (property == null || syncType == SyncType.LookForExistingChanges || syncType == SyncType.ForceExistingToUpdate) {
            if(property == null) {
                logger?.info("This is the first sync.")
            }
            val filesDir: File? = BibleApplication.context.filesDir
            // The tracker file sits in shared_prefs next to the app's files directory and is
            // deleted before local items are recorded.
            val pathFileName: String = filesDir?.parent + "/shared_prefs/userContentTracker.xml"
            val trackerFile = File(pathFileName)
            trackerFile.delete()
            logger?.info("Updating sync db with local items")
            var itemsAdded = 0
            UserContentManager.getInstance().getBookmarks(1)?.let {
                for(bookmark in it) {
                    val pos = bookmark.position.toDotString()
                    // Each local bookmark is recorded under its dot-string position with its text
                    // as the value; recordLocalItem counts it only if no stored record existed.
                    if(recordLocalItem("bookmark", pos, bookmark.text!!, "")) {
                        itemsAdded++
                    }
                }
            }
            logger?.info("Added " + itemsAdded + " local bookmarks to the sync database.")
            itemsAdded = 0
            UserContentManager.getInstance().getHighlights(1)?.let {
                for(highlight in it) {
                    val pos = highlight.position.toDotString()
                    if(recordLocalItem("highlight", pos, highlight.color.toString(), "")) {
                        itemsAdded++
                    }
                }
            }
            logger?.info("Added " + itemsAdded + " local highlights to the sync database.")
            itemsAdded = 0
            UserContentManager.getInstance().getNotes(1)?.let {
                for(note in it) {
                    val pos = note.position.toDotString()
                    if(recordLocalItem("note", pos, note.text!!, "")) {
                        itemsAdded++
                    }
                }
            }
            logger?.info("Added " + itemsAdded + " local notes to the sync database.")
            itemsAdded = 0
            // Work on a copy of the playlist list.
            val playlists = UserContentManager.getInstance().playlists?.let { ArrayList(it) }
            if (playlists != null) {
                for(playlist in playlists) {
                    // For playlists the record name is the friendly name, the value is the
                    // playlist name and the data file path goes into fileName, which also sets
                    // hasFile.
                    val alternateId = playlist.friendlyName!!
                    val pos = playlist.name!!
                    val dataFile = playlist.dataFile!!
                    if(recordLocalItem("playlist", alternateId, pos, dataFile)) {
                        itemsAdded++
                    }
                }
            }
            logger?.info("Added " + itemsAdded + " local playlists to the sync database.")
        } else {
            logger?.info("Last sync time " + property)
            lastSyncTime = property.value
        }

        // Pull server changes first, starting with playlists.
        var items = pullServerChanges("playlist", "contentSyncPlaylists")
        val hasPlaylists:Boolean = items > 0
        items += pullServerChanges("bookmark", "contentSyncBookmarks")
        items += pullServerChanges("highlight", "contentSyncHighlights")
        items += pullServerChanges("note", "contentSyncNotes")
        items += pullServerChanges("setting", "contentSyncReadingPosition")
        // Counts every server record received across all types, including ones that were skipped
        // or left unchanged.
        val hasItems:Boolean = items > 0

        logger?.info(items.toString() + " items retrieved during sync with server.")

        // Push local changes after pulling all server changes.
        items = pushLocalChanges("bookmark", "contentSyncBookmarks")
        items += pushLocalChanges("playlist", "contentSyncPlaylists")
        items += pushLocalChanges("highlight", "contentSyncHighlights")
        items += pushLocalChanges("note", "contentSyncNotes")
        items += pushLocalChanges("setting", "contentSyncReadingPosition")

        logger?.info(items.toString() + " item changes sent to the server during sync.")

        // The finish time is stored even when some pulls or pushes failed without throwing, since
        // those errors are only logged.
        val timestamp = TimeUtils.formatTimestamp(System.currentTimeMillis())
        database?.syncPropertyDao()?.saveValue("lastSyncTime", timestamp)
        lastSyncTime = timestamp
        logger?.info("Sync finished $lastSyncTime local device time.")

        val diff = System.currentTimeMillis() - startTime
        logger?.info("Time to process sync = " + TimeUtils.formatMillisClock(diff, false))

        // The flag reset and completion callbacks run on the main thread, the same place the
        // failure path in requestSync uses.
        withContext(Dispatchers.Main) {
            logger?.info("isSyncing = false")
            syncing = false
            currentSyncType = SyncType.Normal
            eventNotifier.notifyEvent { it.onSyncCompleted(hasItems, hasPlaylists) }
            statusNotifier.notifyContentSyncFinished(hasItems, hasPlaylists)
        }
    }

    /**
     * Records the player mode number as the dirty "playermode" setting record for the next push.
     */
    private fun pushPlayerMode(mode:Int) {
        database?.syncItemDao()?.let { dao ->
            val item = database?.syncItemDao()?.findByTypeAndName("setting", "playermode")
                ?: createSyncItem("setting", "playermode")
            item.value = mode.toString()
            item.isDirty = true
            dao.save(item)
        }
    }

    /**
     * Reads the saved playback state and writes the matching position records: mode 0 is a Bible
     * position, 1 a playlist position, 2 a range with an index; other values write nothing.
     */
    private fun updatePlayerSettings() {
        val mode = UserSettings.getInt("currentPlaybackState", 0)
        when (mode) {
            0 -> {
                // With no saved Bible position, neither the position nor the mode is recorded.
                UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)
                    ?.let { pos ->
                        database?.syncItemDao()?.let { dao ->
                            val item = database?.syncItemDao()?.findByTypeAndName("setting", "playerposition")
                                ?: createSyncItem("setting", "playerposition")
                            item.value = pos.toDotString()
                            item.isDirty = true
                            dao.save(item)
                        }
                        pushPlayerMode(0)
                    }
            }
            1 -> {
                UserSettings.getString("currentPlaylist")
                    ?.let { pl ->
                        val section = UserSettings.getInt(pl + "_section")
                        val item = UserSettings.getInt(pl + "_item")
                        // Both must be zero or more; a negative section or item means nothing, not
                        // even the mode, is recorded.
                        if (section > -1 && item > -1) {
                            database?.syncItemDao()?.let { dao ->
                                val itemDB = database?.syncItemDao()?.findByTypeAndName("setting", "currentplaylist")
                                    ?: createSyncItem("setting", "currentplaylist")
                                itemDB.value = pl
                                itemDB.isDirty = true
                                dao.save(itemDB)
                            }
                            database?.syncItemDao()?.let { dao ->
                                val itemDB = database?.syncItemDao()?.findByTypeAndName("setting", "currentplaylistposition")
                                    ?: createSyncItem("setting", "currentplaylistposition")
                                // The value has three parts, for example "morning;2;5", which the
                                // pull side splits on ';' and writes back into the same settings
                                // keys.
                                itemDB.value = "$pl;$section;$item"
                                itemDB.isDirty = true
                                dao.save(itemDB)
                            }
                            pushPlayerMode(1)
                        }
                    }
            }
            2 -> {
                UserSettings.getObject("currentRange", Array<BiblePosition>::class.java)
                ?.let { range ->
                    val index = UserSettings.getInt("currentRangeIndex")
                    // Only a two-element range with a non-negative index is recorded; for example
                    // start A, end B and index 4 give the value "A;B;4".
                    if(index > -1 && range.size == 2) {
                        val start = range[0]
                        val end = range[1]
                        database?.syncItemDao()?.let { dao ->
                            val itemDB = database?.syncItemDao()?.findByTypeAndName("setting", "playerposition")
                                ?: createSyncItem("setting", "playerposition")
                            itemDB.value = "$start;$end;$index"
                            itemDB.isDirty = true
                            dao.save(itemDB)
                        }
                        pushPlayerMode(2)
                    }
                }
            }
        }
    }

    /**
     * Sends each record the DAO returns for the type to the server when the type's setting allows
     * it, and returns how many the server acknowledged.
     */
    private fun pushLocalChanges(type: String, settingName: String): Int {
        var items = 0
        val okToPush = UserSettings.getBoolean(settingName)

        if(okToPush) {
            // A missing database or a null result is treated as an empty list.
            val syncItems = database?.syncItemDao()?.getAllByType(type)?.toMutableList() ?: mutableListOf()
            if (syncItems.isNotEmpty()) {
                logger?.info("Pushing " + syncItems.size + " " + type + " changes")
                for (si in syncItems) {
                    try {
                        val userContentItem = UserContentItem()
                        userContentItem.id = si.remoteId
                        userContentItem.type = si.type
                        userContentItem.name = si.name
                        // Nullable flags count as true only when exactly true.
                        userContentItem.isDeleted = si.isDeleted==true
                        userContentItem.value = si.value
                        userContentItem.hasFile = si.hasFile==true
                        // A file path is built for every record; it only matters when hasFile is
                        // set.
                        userContentItem.filePath = UserContentManager.getInstance().directory + "/" + si.fileName
                        // Tags are stored as one ';'-joined string and split back into a list
                        // here; a null string gives null tags.
                        userContentItem.tags = si.tags?.split(";")

                        // The returned item carries the server id and timestamp of the saved content.
                        val syncedItem = LoginManager.getInstance().syncUserContentItem(userContentItem)
                        syncedItem?.let {
                            si.timestamp = it.timestamp
                            si.isDirty = false
                            // Storing the server id and timestamp and clearing the dirty flag lets
                            // later pulls match this record by timestamp instead of treating it as
                            // new.
                            si.remoteId = it.id
                            items++
                            database?.syncItemDao()?.save(si)
                        }
                    } catch (x: Exception) {
                        logger?.error("Error pushing sync content to server: " + x.message)
                    }
                }
            } else {
                logger?.info("No outgoing $type changes.")
            }
        } else {
            logger?.info("$type content syncing not enabled.  Not pushing changes to server for this type.")
        }

        return items
    }

    /**
     * Downloads server changes of one type in batches starting from the stored per-type timestamp,
     * applies each record locally and returns the total number of records received.
     */
    private fun pullServerChanges(type: String, settingName: String): Int {
        var items = 0

        val okToPull = UserSettings.getBoolean(settingName)

        if(okToPull) {
            // Each type keeps its own timestamp property, such as "note_timestamp"; when none is
            // stored, an empty string is used.
            var lastRetrievedTimestamp = database?.syncPropertyDao()?.getProperty(type + "_timestamp")?.value ?: ""
            logger?.info("Processing sync content: $type with last server timestamp $lastRetrievedTimestamp")

            do {
                // Retrieve the next batch of content of this type from the server.
                val helper: LoginManagerHelper = LoginManager.getInstance()
                val values = ArrayList<UserContentItem>()
                var serverTimestamp: String
                var moreData: Boolean
                // With no network or an error response, the loop ends after this pass and the
                // stored timestamp stays unchanged.
                if (NetworkUtils.isNetworkAvailable()) {
                    val response = NetworkHelper.get("GetUserContentForType/" + helper.user.id + "/" +
                            NetworkHelper.encode(type) + NetworkHelper.encode(lastRetrievedTimestamp))
                    if (!response.hasError()) {
                        val userItems = response.json.optJSONArray("userItems")
                        val received = ArrayList<UserContentItem>()
                        if (userItems != null) {
                            for (index in 0 until userItems.length()) {
                                // Array entries that fromJson cannot turn into an item are
                                // dropped.
                                UserContentItem.fromJson(userItems.optJSONObject(index))?.let { received.add(it) }
                            }
                        }
                        values.addAll(received)
                        // The server's moreData flag keeps the do-while loop going, and the next
                        // request uses the timestamp saved from this batch.
                        moreData = response.json.optBoolean("moreData")
                        serverTimestamp = response.json.optString("serverTimestamp")
                    } else {
                        serverTimestamp = lastRetrievedTimestamp
                        moreData = false
                    }
                } else {
                    serverTimestamp = lastRetrievedTimestamp
                    moreData = false
                }

                if(values.size > 0) {
                    logger?.info("Processing " + values.size + " " + type + " records from the server.")
                    // Handle highlights, notes, settings, etc.
                    for(i in values) {
                        if(i.type==type) {
                            // Records with the wrong type or an empty name are logged and not
                            // applied.
                            if(i.name!!.isNotEmpty()) {
                                val si:SyncItem = database?.syncItemDao()?.findByTypeAndName(type, i.name!!)
                                    ?: createSyncItem(type, i.name!!)
                                val it = si.type
                                // Captures the deleted state stored locally before it is
                                // overwritten, so content already removed on this device is not
                                // removed a second time.
                                val isDelete = si.isDeleted ?: false
                                // If the content item already exists locally with the same timestamp and
                                // existing data is not being forced to update, leave the local data alone.
                                if(si.id==0L ||
                                    si.remoteId.isNullOrEmpty() ||
                                    si.timestamp != i.timestamp ||
                                    currentSyncType == SyncType.ForceExistingToUpdate) {
                                    // Server data replaces the local record when the record has id
                                    // 0, has no remote id, has a different timestamp, or the sync
                                    // is forced; an existing record with the same timestamp is
                                    // left untouched.
                                    si.isDirty = false
                                    si.remoteId = i.id
                                    si.timestamp = i.timestamp
                                    si.value = i.value
                                    si.isDeleted = i.isDeleted
                                    si.hasFile = i.hasFile
                                    // A ';' inside a tag becomes ':' so the joined string splits
                                    // back correctly; for example tags "a;b" and "c" are stored as
                                    // "a:b;c".
                                    si.tags = i.tags!!.joinToString(";") { tag -> tag.replace(';', ':') }

                                    // The branch uses the record's stored type, which the lookup
                                    // above ties to the type being pulled.
                                    when (it) {
                                        "bookmark" -> {
                                            BiblePosition.fromDotString(si.name).let { pos ->
                                                if (!pos.isEmpty()) {
                                                    // When the server marks the item deleted, the local
                                                    // item is removed only if the record was not already
                                                    // marked deleted; otherwise the item is saved again
                                                    // from the server value.
                                                    if(si.isDeleted == true) {
                                                        if(!isDelete) {
                                                            UserContentManager.getInstance().removeBookmark(pos, true)
                                                        }
                                                    } else {
                                                        val bm:Bookmark = Bookmark()
                                                        bm.position = pos
                                                        bm.text = si.value
                                                        UserContentManager.getInstance().saveBookmark(bm, true)
                                                        applyTags(i.tags!!, bm)
                                                    }
                                                }
                                            }
                                        }
                                        "highlight" -> {
                                            BiblePosition.fromDotString(si.name).let { pos ->
                                                if (!pos.isEmpty()) {
                                                    if(si.isDeleted == true) {
                                                        if(!isDelete) {
                                                            UserContentManager.getInstance().removeHighlight(pos, true, true)
                                                        }
                                                    } else {
                                                        val hl = Highlight()
                                                        hl.position = pos
                                                        // The highlight colour arrives as a number in text
                                                        // form, with 0 used when the value is null.
                                                        hl.color = si.value?.toInt() ?:0
                                                        UserContentManager.getInstance().saveHighlight(hl, true, true)
                                                        applyTags(i.tags!!, hl)
                                                    }
                                                }
                                            }
                                        }
                                        "note" -> {
                                            BiblePosition.fromDotString(si.name).let { pos ->
                                                if (!pos.isEmpty()) {
                                                    if(si.isDeleted == true) {
                                                        if(!isDelete) {
                                                            UserContentManager.getInstance().removeNote(pos, true)
                                                        }
                                                    } else {
                                                        val note: UserNote = UserNote()
                                                        note.position = pos
                                                        note.text = si.value
                                                        UserContentManager.getInstance().saveNote(note, true)
                                                        applyTags(i.tags!!, note)
                                                    }
                                                }
                                            }
                                        }
                                        "playlist" -> {
                                            if(si.isDeleted == true) {
                                                if(!isDelete) {
                                                    val pl = UserContentManager.getInstance().findPlaylist(si.name)
                                                    if (pl != null) {
                                                        UserContentManager.getInstance().deletePlaylist(pl, true)
                                                    }
                                                }
                                            } else {
                                                try {
                                                    val c = UserContentManager.getInstance()
                                                    var fileName: String? = null
                                                    val dataFileName =
                                                        LoginManager.getInstance().downloadUserFile(i)
                                                    if (dataFileName != null) {
                                                        val df = File(dataFileName)
                                                        if (df.exists()) {
                                                            var existingPlaylist = c.findPlaylist(si.name)
                                                            if (existingPlaylist != null) {
                                                                logger?.info("Updating existing playlist: " +
                                                                        existingPlaylist.name)
                                                                fileName = existingPlaylist.dataFile
                                                                // An existing playlist path that is missing or lies
                                                                // outside the content directory is resolved against
                                                                // that directory.
                                                                if (fileName == null || !fileName.startsWith(c.directory)) {
                                                                    fileName = FileUtils.resolvePath(c.directory, fileName)
                                                                }
                                                            }
                                                            // Without a matching local playlist, a new file name
                                                            // is derived from the record's value.
                                                            if (fileName == null) {
                                                                // New playlist - Add it.
                                                                logger?.info("Adding new playlist")
                                                                fileName = FileUtils.resolvePath(c.directory, c.getPlaylistFileName(si.value))
                                                            }
                                                            try {
                                                                // The first entry of the downloaded archive is
                                                                // extracted next to the target file with a ".tmp"
                                                                // suffix; a ZipException is only logged, and the
                                                                // existence check below decides whether to go on.
                                                                val tempFile = fileName + ".tmp"
                                                                try {
                                                                    FileUtils.extractFirstEntry(dataFileName, tempFile)
                                                                } catch (z: ZipException) {
                                                                    logger?.warn("Zip exception with downloaded playlist: " +
                                                                            z.message + " : " + si.name + " : " + si.value + " : " + dataFileName + " : " + tempFile)
                                                                }
                                                                if (File(tempFile).exists()) {
                                                                    val tempContent =
                                                                        FileUtils.readText(
                                                                            FileUtils.openInput(
                                                                                tempFile
                                                                            )
                                                                        )
                                                                    // The playlist parsed from the temporary file is
                                                                    // matched to local playlists by its friendly name,
                                                                    // not by the record name used above.
                                                                    var tempPL = Playlist(tempContent)
                                                                    existingPlaylist = c.findPlaylist(tempPL.friendlyName)
                                                                    // Keep a newer changed local copy, merged with the downloaded one.
                                                                    if (existingPlaylist != null &&
                                                                        existingPlaylist.hasChanges &&
                                                                        existingPlaylist.dateModified.after(
                                                                            tempPL.dateModified
                                                                        )
                                                                    ) {
                                                                        UserContentManager.mergePlaylists(
                                                                            tempPL,
                                                                            existingPlaylist
                                                                        )
                                                                        tempPL = existingPlaylist
                                                                    }
                                                                    // Pointing the playlist at the resolved file name
                                                                    // makes the save update the existing file or create
                                                                    // the new one.
                                                                    tempPL.dataFile = fileName
                                                                    val tags = i.tags!!
                                                                    // The save runs later on the main thread, after this
                                                                    // loop has moved on; the tags are captured first so
                                                                    // the coroutine does not depend on the server item.
                                                                    launch {
                                                                        withContext(Dispatchers.Main) {
                                                                            c.savePlaylist(
                                                                                tempPL,
                                                                                true,
                                                                                false,
                                                                                true
                                                                            )
                                                                            applyTags(tags, tempPL)
                                                                        }
                                                                    }
                                                                } else {
                                                                    logger?.warn(
                                                                        "Invalid playlist downloaded during sync: " +
                                                                                si.name + " : " + si.value
                                                                    )
                                                                }
                                                                try {
                                                                    // The temporary file can go right away because its
                                                                    // content has already been read into the playlist.
                                                                    File(tempFile).delete()
                                                                } catch (e: Exception) {
                                                                    logger?.error(
                                                                        "Sync Error: Error deleting tmp playlist file: " +
                                                                                e.message
                                                                    )
                                                                }
                                                            } catch (e: Exception) {
                                                                logger?.error("Sync Error: Playlist error: " + e.message)
                                                            } catch (e: OutOfMemoryError) {
                                                                logger?.error("Sync Memory Error: Playlist error: " + e.message)
                                                            }

                                                            // Get rid of the file transferred from the server.
                                                            df.delete()
                                                        }
                                                    } else {
                                                        logger?.error("Unable to download playlist file from server: " +
                                                                si.name)
                                                        // Skips the record save at the end of the loop, so
                                                        // the record keeps its earlier local state.
                                                        continue
                                                    }
                                                } catch (ex: Exception) {
                                                    // Playlist could not be processed; skip it without recording it as synced.
                                                    logger?.error("Sync Error: Playlist could not be processed: " + si.name, ex)
                                                    continue
                                                }
                                            }
                                        }
                                        "setting" -> {
                                            when (si.name) {
                                                "playerposition" -> {
                                                    // The player position value has either one part, a
                                                    // single dot-string position, or three parts, start,
                                                    // end and index; any other count is logged as
                                                    // invalid.
                                                    val value = si.value ?: ""
                                                    val pos = value.split(";")
                                                    if (pos.size == 1) {
                                                        BiblePosition.fromDotString(pos[0]).let { pos2 ->
                                                            if(!pos2.isEmpty()) {
                                                                UserSettings.setObject("currentBiblePosition", pos2)
                                                            }
                                                        }
                                                    } else if (pos.size == 3) {
                                                        val range = arrayOf(
                                                            BiblePosition.fromDotString(pos[0]),
                                                            BiblePosition.fromDotString(pos[1])
                                                        )
                                                        // A non-numeric index throws here, and since this
                                                        // branch has no catch, the exception ends the whole
                                                        // sync through the catch in requestSync.
                                                        val index = pos[2].toInt()
                                                        UserSettings.setObject("currentRange", range)
                                                        UserSettings.setInt("currentRangeIndex", index)
                                                    } else {
                                                        logger?.error("Invalid player position received during sync: " + value)
                                                    }
                                                }
                                                "currentplaylistposition" -> {
                                                    val value = si.value ?: ""
                                                    val pos = value.split(";")
                                                    // A three-part value such as "morning;2;5" sets
                                                    // currentPlaylist to "morning", morning_section to 2
                                                    // and morning_item to 5.
                                                    if (pos.size == 3) {
                                                        val key = pos[0]
                                                        val section = pos[1].toInt()
                                                        val item2 = pos[2].toInt()
                                                        UserSettings.setString("currentPlaylist", key)
                                                        UserSettings.setInt("${key}_section", section)
                                                        UserSettings.setInt("${key}_item", item2)
                                                    } else {
                                                        logger?.error("Invalid playlist position received during sync: " + value)
                                                    }
                                                }
                                                "currentplaylist" -> {
                                                    UserSettings.setString("currentPlaylist", si.value)
                                                }
                                                "playermode" -> {
                                                    // The mode is written back as the playback state
                                                    // read by updatePlayerSettings, with 0 used when the
                                                    // value is null.
                                                    val mode = si.value?.toInt() ?: 0
                                                    UserSettings.setInt("currentPlaybackState", mode)
                                                }
                                                else -> {
                                                    logger?.warn("Unknown server setting: " + si.name + " for id " + si.remoteId)
                                                }
                                            }
                                        }
                                        else -> {
                                            logger?.error("Error processing server content: id = " + si.remoteId +
                                                    " : type = " + it + " : timestamp = " + si.timestamp)
                                        }
                                    }

                                    // The record is saved with the server's state and its dirty
                                    // flag cleared, so the push step sends it back only if it is
                                    // edited again.
                                    database?.syncItemDao()?.save(si)
                                }
                            } else {
                                logger?.error("Error processing server content: type =" + type + " : missing name.")
                            }
                        } else {
                            logger?.error("Error processing server content: type mismatch - " + type + " != " + i.type)
                        }
                    }
                    // The count covers every record in the batch, including ones skipped,
                    // mismatched or left unchanged.
                    items += values.size
                    // Saving the batch's server timestamp before any next request moves the stored
                    // position forward, so an interrupted sync restarts after the last finished
                    // batch.
                    database?.syncPropertyDao()?.saveValue(type + "_timestamp", serverTimestamp)
                    lastRetrievedTimestamp = serverTimestamp
                } else {
                    logger?.info("No new " + type + " items.")
                }
            } while(moreData)
            logger?.info("Retrieved " + items + " " + type + " records from the server.")
        } else {
            logger?.info("Not syncing " + type + ", option disabled.")
        }
        return items
    }

    /**
     * Turns tag names into Tag objects, reusing tags that already exist and saving new ones, then
     * applies them all to the content; for example, with "Faith" already present, ["Faith","x;y"]
     * reuses Faith, creates "x:y" and applies both.
     */
    private fun applyTags(tagNames: List<String>, content: UserContent) {
        val c = UserContentManager.getInstance()
        // Reuse existing tags and create missing ones; ';' in tag names is replaced with ':'.
        val tags = tagNames.map { t -> t.replace(';', ':') }
            .map { t ->
                c.findTag(t) ?: Tag().also { tag ->
                    tag.name = t
                    c.saveTag(tag)
                }
            }
        c.applyTags(tags, content, true)
    }

    /**
     * Content sync needs the user setting switched on and is always off on a television device.
     */
    fun isContentSyncEnabled(): Boolean {
        return UserSettings.getBoolean("contentSyncEnabled") && !DeviceUtils.isTelevision()
    }

    /**
     * Adds a local item to the sync database only when no stored record exists yet, marking it
     * dirty for the next push, and returns true only in that case.
     */
    private fun recordLocalItem(type: String, name: String, alternateId: String, extraItemData: String): Boolean {
        var status = false
        val si:SyncItem? = database?.syncItemDao()?.findByTypeAndName(type, name)

        var save = false
        // Only items that were never stored in the sync database are marked for pushing.
        val item:SyncItem = si ?: createSyncItem(type, name)
        // A record with an id of zero or less has not been stored yet; an existing record is left
        // as it is, so reruns of the first-sync scan do not mark it dirty again.
        if(item.id <= 0) {
            item.isDirty = true
            item.value = alternateId
            item.isDeleted = false
            item.fileName = extraItemData
            // A non-empty extra value is a data file path and marks the record as carrying a file.
            if(extraItemData.isNotEmpty()) {
                item.hasFile = true
            }
            save = true
            status = true
        }
        if(save) {
            database?.syncItemDao()?.save(item)
        }

        return status
    }

    /**
     * Chooses how synchronize treats existing data.
     */
    enum class SyncType {
        /**
         * Records local items only when no last-sync time is stored, and applies server records
         * only when they differ from the stored ones.
         */
        Normal,
        /**
         * Records local items again even though a last-sync time is stored.
         */
        LookForExistingChanges,
        /**
         * Records local items again and makes every server record overwrite its local record, even
         * one with a matching timestamp.
         */
        ForceExistingToUpdate
    }

    /**
     * Base for listeners on eventNotifier; both callbacks do nothing unless overridden.
     */
    abstract class SyncManagerEventSync : EventSync() {
        open fun onSyncCompleted(contentChanged:Boolean, playlistsChanged: Boolean) {}

        open fun onSyncStarted() {}
    }

    /**
     * Base for listeners added through addEventSync.
     */
    abstract class ContentSyncEvent : EventSync() {
        open fun onContentSyncStarted() {}

        /**
         * By default the two-flag callback passes only contentUpdated on to the one-flag version,
         * so a subclass may override either one.
         */
        open fun onContentSyncFinished(contentUpdated: Boolean, playlistsUpdated: Boolean) {
            onContentSyncFinished(contentUpdated)
        }

        open fun onContentSyncFinished(contentUpdated: Boolean) {}
    }

    /**
     * Notifier that delivers the SyncManagerEventSync callbacks to every registered listener.
     */
    class SyncManagerEventNotifier : EventNotifier<SyncManagerEventSync>()
}
