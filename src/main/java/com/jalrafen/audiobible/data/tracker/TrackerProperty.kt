/*
 * Room entity for a name/value table of tracker settings, with a unique index so each name has at
 * most one row. An id of 0 lets the database assign the key on insert. Equality and hashing cover
 * all three fields together.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "Properties", indices = [Index(value = ["name"], unique = true)])
class TrackerProperty (
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "ID", index = true) @JvmField val id: Long,
    @ColumnInfo(name = "name") @JvmField val name: String,
    @ColumnInfo(name = "value") var value: String,
) {
    /**
     * Two properties are equal only if id, name and value all match, so the same name with a
     * different value is not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackerProperty) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (value != other.value) return false

        return true
    }

    /**
     * Because value takes part in the hash, changing value on an instance changes its hashCode, so
     * it should not be mutated while held in a hash-based collection.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "TrackerProperty(ID=$id, name=$name, value=$value)"
    }
}
