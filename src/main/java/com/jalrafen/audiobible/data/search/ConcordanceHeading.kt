/*
 * Pairs a concordance heading's lookup key with its displayed text.
 */
package com.jalrafen.audiobible.data.search

data class ConcordanceHeading(val key: String, val display: String)
