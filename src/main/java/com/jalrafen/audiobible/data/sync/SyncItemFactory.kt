/*
 * Builds an unsaved SyncItem with ID 0, so SyncItemDao.save inserts it, filled with empty strings
 * and false flags instead of nulls; the JvmName lets Java call it as SyncItemKt.createSyncItem.
 */
@file:JvmName("SyncItemKt")

package com.jalrafen.audiobible.data.sync

fun createSyncItem(itemType: String?, name: String): SyncItem
{
    return SyncItem(
        ID = 0,
        data = "",
        file = false,
        isGone = false,
        itemID = "",
        itemType = itemType,
        name = name,
        requiresSync = false,
        tags = "",
        timestamp = "",
        localFilename = ""
    )
}
