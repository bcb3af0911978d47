/*
 * Marks an emphasized range by start and end; location returns start.
 */
package com.jalrafen.audiobible.data.search

data class EmphasisSpan(val start: Int, val end: Int) {
    val location: Int get() = start
}
