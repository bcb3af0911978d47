/*
 * Lets the user pick one of seven highlight colours for a list of Bible positions and saves it on
 * each through UserContentManager. The choice is kept as an index from 1 to 7, seeded from the
 * first position's saved highlight. The colors list turns an index into a colour value for
 * HighlightPickerScreen, and turns a tapped colour back into an index. Apply saves every position,
 * then calls onDismissRequest.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.jalrafen.audiobible.compose.HighlightPickerScreen
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.usercontent.Highlight
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.fragment.HighlightPickerBottomSheet
import java.util.ArrayList

// region HighlightPickerBottomSheet (developer "ucui")
/**
 * Highlight picker for the given verses: one swatch per highlight colour (indexes 1 to 7); apply
 * stores the chosen colour on every position and closes the sheet.
 */
@Composable
fun BookmarkEditorContent(
    positions: ArrayList<BiblePosition>,
    hostFragment: HighlightPickerBottomSheet,
    onDismissRequest: () -> Unit
) {
    val context = LocalContext.current
    val manager = UserContentManager.getInstance()
    // Colour value of each highlight index, in index order.
    val colors = remember { (1..7).map { context.getColor(Highlight.getColorResource(it)) } }
    // With no positions, or no saved highlight, the index is 0, which names no swatch. The screen
    // then gets 0 as the active colour and black for the label.
    var selectedIndex by remember {
        mutableIntStateOf(positions.firstOrNull()?.let { manager.findHighlight(it)?.color } ?: 0)
    }
    var note by remember { mutableStateOf("") }

    // A tap maps back by list position: the third colour gives indexOf 2, so index 3. A colour not
    // in the list gives -1, so index 0.
    HighlightPickerScreen(
        activeSelectedColor = if (selectedIndex in 1..7) colors[selectedIndex - 1] else 0,
        displayLabel = null,
        defaultFunctionLabel = null,
        defaultNoteNameLabel = null,
        activeLabelColor = if (selectedIndex in 1..7) colors[selectedIndex - 1] else 0xFF000000.toInt(),
        ftvSecondary = 0xFF757575.toInt(),
        onColorSelect = { color -> selectedIndex = colors.indexOf(color) + 1 },
        isApplyEnabled = positions.isNotEmpty(),
        displayColors = colors.toSet(),
        displayColorOpacities = null,
        onOpacityChange = { },
        onNoteChange = { note = it },
        onApply = {
            for (position in positions) {
                // An existing highlight is updated in place; otherwise a new one is made for that
                // position. The index is stored, not the colour value.
                val highlight = manager.findHighlight(position) ?: Highlight().also { it.position = position }
                highlight.color = selectedIndex
                manager.saveHighlight(highlight, false, true)
            }
            onDismissRequest()
        },
        onDismiss = onDismissRequest,
        onBackFromNarration = null,
        onFocusedChange = null,
        onPreviewDragProgressChange = null
    )
}
// endregion
