/*
 * Inherits all parsing and state from the base date-time class unchanged.
 */
package com.jalrafen.audiobible.data.usercontent

class PlaylistExpiredDateTime : PlaylistDateTime()
