package com.jalrafen.audiobible.data.usercontent

import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.util.EventSync

/**
 * The notifier is always a UserContentStatusNotifier. The final override stops subclasses
 * replacing it.
 */
open class UserContentHelper : ManagerHelper<UserContentHelper.UserContentEventSync, UserContentStatusNotifier>() {
    final override fun createNotifier(): UserContentStatusNotifier =
        UserContentStatusNotifier()

    /**
     * The notifier under the name screens use.
     */
    fun getStatusNotifier(): UserContentStatusNotifier = getNotifier()

    /**
     * Every callback defaults to a no-op, so listeners override only the events they need.
     */
    abstract class UserContentEventSync : EventSync() {
        open fun onSyncStarted(fromUser: Boolean) { }
        open fun onSyncFinished() { }
        open fun onSyncResult(success: Boolean) { }

        open fun onTagAdded(tagName: String) { }
        open fun onTagRemoved(tagName: String) { }

        open fun onDataReset() { }

        open fun onBusyChanged(isBusy: Boolean) { }

        // Other names screens use for the events above: onContentChanged, onContentUpdated and
        // onUserContentChanged come with onSyncFinished, onContentSynced with onBusyChanged.
        open fun onContentChanged() { }
        open fun onContentUpdated() { }
        open fun onUserContentChanged() { }
        open fun onContentSynced(changes: Boolean) { }
    }
}
