/*
 * A stateless Compose layout: every value arrives as a parameter and every edit leaves through a
 * callback, so the caller owns the name and description state. The name field is attached to
 * focusRequester, through which the caller can request focus, and it writes its focus state into
 * isNameFocused. isEditing switches the confirm label between save and create.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.dortefen.lcmbible.R

/**
 * Body of TrackerAddOrEditScreen (developer "ucui"): title, name field (focused on entry),
 * description field, and cancel / confirm actions. Confirm needs a name.
 */
@Composable
fun TrackerAddOrEditContent(
    focusRequester: FocusRequester,
    title: String,
    name: String,
    description: String?,
    isEditing: Boolean,
    onNameChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    isNameFocused: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        // Each keystroke goes up through onNameChange, and the field shows only what the caller
        // passes back as name. singleLine keeps the name on one row.
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            label = { Text(stringResource(R.string.tracker_name)) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { isNameFocused.value = it.isFocused }
        )
        // A null description is shown as empty text. Typing hands a non-null string back through
        // onDescriptionChange.
        OutlinedTextField(
            value = description ?: "",
            onValueChange = onDescriptionChange,
            label = { Text(stringResource(R.string.tracker_description)) },
            modifier = Modifier.fillMaxWidth()
        )
        // The actions are aligned to the end of the row, with cancel before confirm.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
            // isNotBlank keeps confirm disabled for an empty or whitespace-only name; for example,
            // "   " leaves the button off.
            TextButton(onClick = onConfirm, enabled = name.isNotBlank()) {
                Text(stringResource(if (isEditing) R.string.save else R.string.create))
            }
        }
    }
}
