package unnamed

import androidx.compose.runtime.MutableState

/**
 * Close action of UserNoteEditorScreen's bar (developer "ucui"): leaves editing of the title and
 * the text, so both focus flags drop. onColorChange is kept for the colour tools of that bar.
 */
class CloseAction(
    val onColorChange: ((String) -> Unit)?,
    val isTitleFocused: MutableState<Boolean>,
    val isDescriptionFocused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isTitleFocused.value = false
        isDescriptionFocused.value = false
    }
}
