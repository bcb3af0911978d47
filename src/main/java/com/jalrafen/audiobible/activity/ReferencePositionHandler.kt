/*
 * Parses a reference string into a position and emits it on the view model's events flow.
 * References that do not parse are ignored.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import com.jalrafen.audiobible.util.StudyNoteUtils
import java.util.regex.Pattern

internal class ReferencePositionHandler(private val viewModel: AdvancedSearchViewModel) : (String) -> Unit {
    override fun invoke(reference: String) {
        // Reference ends in a 2-, 3- and 3-digit group.
        val position = StudyNoteUtils.parsePosition(Pattern.compile("([0-9]{2})([0-9]{3})([0-9]{3})$"), reference)

        if (position != null) {
            // tryEmit does not suspend. If the flow cannot take the value right now, it returns
            // false and this position is dropped.
            viewModel.eventsFlow.tryEmit(position)
        }
    }
}
