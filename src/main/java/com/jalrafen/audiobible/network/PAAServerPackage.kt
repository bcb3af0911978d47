/*
 * Declares a server package class without fields that overrides equality, hashing and string
 * conversion.
 */
package com.jalrafen.audiobible.network

class PAAServerPackage {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PAAServerPackage) return false
        return true
    }

    override fun hashCode() = throw NullPointerException()


    override fun toString() = throw NullPointerException()

}
