/*
 * Decides whether a passage's audio is locked. Verse passages are never reported locked. Other
 * passages are checked with the billing manager using the passage's book, and with no billing
 * instance the answer is unlocked.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.search.Passage
import com.jalrafen.audiobible.data.search.PassageKind

internal class AudioLockedCheck : (Passage) -> Boolean {
    override fun invoke(passage: Passage): Boolean {
        if (passage.kind == PassageKind.VERSE) {
            return false
        }
        val it = passage.bookNum
        // Stays null when the passage has no book number, and isAudioUnlocked then receives null.
        var position: BiblePosition? = null
        if (it != null) {
            val bn = it.toInt()
            // bookNum is treated as 1-based and the position as 0-based, so book 1 becomes
            // BiblePosition(0, 0, 0).
            position = BiblePosition(bn - 1, 0, 0)
        }
        val billing = BillingManager.getInstance()
        return if (billing != null) !billing.isAudioUnlocked(position) else false
    }
}
