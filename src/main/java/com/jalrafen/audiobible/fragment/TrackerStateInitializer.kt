package com.jalrafen.audiobible.fragment

import androidx.compose.runtime.MutableState
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.tracker.Tracker

/**
 * Initialize the state holders for title, abbreviation, and the oral flag once when the tracker data is loaded.
 *
 * @param initializedState State variable to ensure fields are initialized only once.
 * @param trackerState State variable holding the loaded tracker.
 * @param titleState Holder for the title value.
 * @param abbreviationState Holder for the abbreviation value.
 * @param flagState Holder for the isOral flag.
 */
fun initializeTrackerState(
    initializedState: MutableState<Boolean>,
    trackerState: MutableState<Tracker?>,
    titleState: MutableState<String?>,
    abbreviationState: MutableState<String?>,
    flagState: MutableState<Boolean?>,
) {
    // This may run on every call, but values are copied once, after the tracker loads, so later
    // recompositions do not overwrite user edits.
    if (!initializedState.value) {
        val tracker = trackerState.value

        if (tracker != null) {
            titleState.value = tracker.title
            val template = tracker.template
            // A template's Bible abbreviation takes priority over the tracker's own abbreviation.
            abbreviationState.value = if (template != null) (Library.getInstance().findBible(template)?.translationDisplayAbbrv ?: tracker.abbreviation) else tracker.abbreviation
            // If tracker.isOral is null, then set 'false' by default.
            flagState.value = tracker.isOral == true

            // This is set only when a tracker was present, so a call made before loading leaves it
            // false and a later call tries again.
            initializedState.value = true
        }
    }
}
