/*
 * Builds badge color, two title parts and verse text for a position in the current bible,
 * returning null when there is no bible or no book. Only the title uses the display-mapped
 * position.
 */
package com.jalrafen.audiobible.data.bible

fun BiblePosition.buildDisplayInfo(): BiblePositionDisplayInfo? {
    val bible = Library.getInstance().currentBible ?: return null
    val filePosition = bible.mapPosition(this, Bible.MapDirection.FILE_TO_DISPLAY)
    val positionTitle = bible.getPositionTitle(filePosition, Bible.PositionTitleFormat.SHORT)

    // Splits at the first space and keeps it: a title "Gen 1:1" gives bottom " 1:1" and top "GEN".
    val bottomText = positionTitle.substring(positionTitle.indexOf(' '))
    val topText = positionTitle.replace(bottomText, "").uppercase()
    val book = bible.getBook(this) ?: return null
    val color = book.color
    val verseText = bible.getVerse(this)?.plainText ?: ""

    return BiblePositionDisplayInfo(color, topText, bottomText, verseText)
}
