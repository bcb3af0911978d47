/*
 * Renders a search input bar whose text is owned by the caller: the field shows `query` and
 * reports each edit through `onQueryChange`. When there are suggestions, a list sits above the
 * input row. Picking a suggestion, pressing the keyboard's search action, or tapping the icon
 * button each first call the caller's callback and then `dismiss`, which hides the keyboard and
 * drops focus.
 */
package com.jalrafen.audiobible.compose.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.compose.theme.ReadingColors
import com.jalrafen.audiobible.data.search.Suggestion

@Composable
fun SearchComposerBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    showClear: Boolean,
    suggestions: List<Suggestion>,
    onSuggestionSelected: (Suggestion) -> Unit,
    colors: ReadingColors,
    modifier: Modifier,
) {
    // The keyboard controller can be null, so `dismiss` uses a safe call on it. The focus manager
    // is non-null and is always cleared.
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // `dismiss` runs after the callback in every action path, so the caller reacts before the
    // keyboard closes and focus is cleared.
    fun dismiss() {
        keyboard?.hide()
        focus.clearFocus()
    }
    Column(
        modifier = modifier,
    ) {
        // With an empty list, neither the divider nor the list is composed, and only the input row
        // remains.
        if (suggestions.isNotEmpty()) {
            Divider(color = colors.text.copy(alpha = 0.1f))
            SuggestionList(
                suggestions = suggestions,
                colors = colors,
                onSuggestionClick = { sug ->
                    onSuggestionSelected(sug)
                    dismiss()
                },
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Because the field is controlled, typed text only appears once the caller passes the
            // updated `query` back in.
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f),
                placeholder = { SearchFieldContent(colors) },
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.text,
                    unfocusedTextColor = colors.text,
                    cursorColor = colors.accentOnReading,
                    focusedBorderColor = colors.accentOnReading,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    onSearch()
                    dismiss()
                }),
            )

            // Clicks follow the same search-then-dismiss path as the keyboard action. The button
            // is only enabled while `showClear` is true.
            IconButton(
                onClick = {
                    onSearch()
                    dismiss()
                },
                enabled = showClear,
            ) {
                ClearIconContent(showClear, colors)
            }
        }
    }
}
