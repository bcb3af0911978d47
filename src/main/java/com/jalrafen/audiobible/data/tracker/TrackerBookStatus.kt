/*
 * Tracks in memory which chapters of one book are marked. It keeps one '1' or '0' character per
 * chapter and a completed flag that follows from those flags. Marking a chapter flags the book for
 * sync, while loading flags does not.
 */
package com.jalrafen.audiobible.data.tracker

class TrackerBookStatus(
    val bookNumber: Int,
    val chapterCount: Int,
    var completed: Boolean
) {
    var id: Long? = null
    var serverId: String? = null
    var timestamp: String? = null
    var requiresSync: Boolean? = null
    /**
     * Starts every chapter from the completed flag, so 3 chapters with completed false give
     * '0','0','0'.
     */
    var chapterFlags: ArrayList<Char> = ArrayList<Char>(chapterCount).apply {
        repeat(chapterCount) { add(if (completed) '1' else '0') }
    }

    fun countCompletedChapters(): Int = chapterFlags.count { it == '1' }

    /**
     * A completed book reports every chapter as marked. Otherwise only chapters in 1..chapterCount
     * whose flag is '1' count.
     */
    fun isChapterMarked(chapter: Int): Boolean =
        completed || (chapter in 1..chapterCount && chapterFlags[chapter - 1] == '1')

    fun setChapterMarked(chapter: Int, marked: Boolean) {
        if (chapter in 1..chapterCount) {
            requiresSync = true
            chapterFlags[chapter - 1] = if (marked) '1' else '0'
            // For example, with 3 chapters and two already '1', marking the third makes the count
            // 3, so completed becomes true.
            completed = countCompletedChapters() == chapterCount
        }
    }

    fun setChapterFlags(flags: String) {
        // A wrong-length string resets the flags from the current completed value and leaves
        // completed unchanged.
        if (flags.length != chapterCount) {
            chapterFlags = ArrayList<Char>(chapterCount).apply {
                repeat(chapterCount) { add(if (completed) '1' else '0') }
            }
            return
        }
        flags.forEachIndexed { index, ch -> chapterFlags[index] = ch }
        completed = countCompletedChapters() == chapterCount
    }
}
