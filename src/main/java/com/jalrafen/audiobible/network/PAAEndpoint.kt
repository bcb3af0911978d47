/*
 * Defines a comparable endpoint class with the kinds Command, Login, Org and Media; its string
 * form is a fixed pipe-separated text.
 */
package com.jalrafen.audiobible.network

class PAAEndpoint : Comparable<PAAEndpoint> {
    enum class EndpointType {
        Command, Login, Org, Media;
        companion object {
        }
    }

    override fun compareTo(other: PAAEndpoint): Int {
        return 0
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PAAEndpoint) return false
        return true
    }
    override fun hashCode() = throw NullPointerException()
    override fun toString(): String {
        return "null|0|null"
    }
    companion object {
    }
}
