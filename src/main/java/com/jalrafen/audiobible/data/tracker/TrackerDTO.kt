/*
 * Holds one tracker as received from a server, including its name, translation, template, book
 * count, server ID and timestamp, and its auto-created, completed, active and deleted flags.
 * fromMap builds one from a loosely typed map and returns null unless every field is present with
 * the expected type. Data-class equality and the hash below cover the same ten fields.
 */
package com.jalrafen.audiobible.data.tracker

data class TrackerDTO(
    val bookCount: Int,
    val name: String,
    val translation: String,
    val template: String,
    val serverID: String,
    val serverTimestamp: String,
    val autoCreated: Boolean,
    val completed: Boolean,
    val isActive: Boolean,
    val isDeleted: Boolean
) {
    // Hash and string forms follow field order, not constructor order.
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = result * 31 + translation.hashCode()
        result = result * 31 + bookCount.hashCode()
        result = result * 31 + autoCreated.hashCode()
        result = result * 31 + completed.hashCode()
        result = result * 31 + template.hashCode()
        result = result * 31 + isActive.hashCode()
        result = result * 31 + isDeleted.hashCode()
        result = result * 31 + serverID.hashCode()
        result = result * 31 + serverTimestamp.hashCode()
        return result
    }

    override fun toString(): String =
        "TrackerDTO(name=$name, translation=$translation, bookCount=$bookCount, autoCreated=$autoCreated, " +
            "completed=$completed, template=$template, isActive=$isActive, isDeleted=$isDeleted, " +
            "serverID=$serverID, serverTimestamp=$serverTimestamp)"

    companion object {
        /**
         * Each lookup uses as?, so a wrong type counts as missing. For example, a Long in
         * bookCount fails the Int cast and gives null. Several map keys differ from field names:
         * active feeds isActive, deleted feeds isDeleted, id feeds serverID and timestamp feeds
         * serverTimestamp.
         */
        fun fromMap(data: Map<String, Any?>?): TrackerDTO? {
            // An absent or empty map gives null before any field is read.
            if (data == null || data.isEmpty()) return null

            val name = data["name"] as? String
            val translation = data["translation"] as? String
            val bookCount = data["bookCount"] as? Int
            val autoCreated = data["autoCreated"] as? Boolean
            val completed = data["completed"] as? Boolean
            val active = data["active"] as? Boolean
            val deleted = data["deleted"] as? Boolean
            val template = data["template"] as? String
            val timestamp = data["timestamp"] as? String
            val serverId = data["id"] as? String

            if (name != null && translation != null && bookCount != null &&
                autoCreated != null && completed != null && template != null &&
                active != null && deleted != null && serverId != null && timestamp != null
            ) {
                // Arguments are passed by position in constructor order, so bookCount comes first
                // and serverId comes before timestamp.
                return TrackerDTO(bookCount, name, translation, template, serverId, timestamp, autoCreated, completed, active, deleted)
            }

            return null
        }
    }
}
