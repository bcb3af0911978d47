/*
 * Keeps the editor state in remembered values, passes it to TrackerAddOrEditScreen and writes the
 * result on confirm. When editing, a LaunchedEffect keyed on trackerId takes the first value of
 * the tracker flow and fills the name and description. On confirm, a loaded tracker is renamed and
 * stored; otherwise a new tracker is created over the current Bible, if there is one. Either way,
 * dismissClick runs afterwards.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.jalrafen.audiobible.compose.TrackerAddOrEditScreen
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper
import com.jalrafen.audiobible.data.tracker.TrackerManager
import kotlinx.coroutines.flow.firstOrNull
import org.dortefen.lcmbible.R

/**
 * Content of TrackerAddOrEditBottomSheet (developer "ucui"): loads the tracker when editing,
 * and on confirm stores the renamed tracker, or a new tracker over the current Bible.
 */
@Composable
fun TrackerEditContent(trackerId: Long, isEditing: Boolean, dismissClick: () -> Unit) {
    val tracker = remember { mutableStateOf<Tracker?>(null) }
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf<String?>(null) }
    if (isEditing) {
        LaunchedEffect(trackerId) {
            // firstOrNull takes a single emission and stops collecting. If the flow yields
            // nothing, tracker stays null and confirm takes the create branch.
            TrackerManager.getTracker(trackerId).firstOrNull()?.let {
                tracker.value = it
                name.value = it.name ?: ""
                // The description field is filled from the tracker's translation.
                description.value = it.translation
            }
        }
    }
    TrackerAddOrEditScreen(
        title = stringResource(if (isEditing) R.string.tracker_edit else R.string.tracker_add),
        name = name.value,
        description = description.value,
        isEditing = isEditing,
        onNameChange = { name.value = it },
        onDescriptionChange = { description.value = it },
        onDismiss = dismissClick,
        onConfirm = {
            val existing = tracker.value
            if (existing != null) {
                // The loaded tracker object is renamed in place and then stored again.
                existing.name = name.value
                TrackerDatabaseHelper.storeTracker(existing, true)
            } else {
                // With no current Bible nothing is stored, but the sheet still closes.
                Library.getInstance().currentBible?.let { bible ->
                    TrackerDatabaseHelper.storeTracker(Tracker.create(name.value, true, true, bible), true)
                }
            }
            dismissClick()
        }
    )
}
