/*
 * Renders a tag picker where selected tags appear as removable chips, unselected tags as chips
 * that add them, and an inline field lets the user type a new tag name. The caller owns the tag
 * set: changes go out through onTagRemoved and onTagAdded, and onInteraction is called when the
 * input opens, when the field gains focus, or when the full list is expanded. Unselected tags show
 * either as a horizontally scrolling row of at most eight, with an overflow chip, or as a wrapped
 * grid that scrolls vertically. When onToggleCollapsed is supplied, a clickable header with a
 * selection count decides whether the body is shown.
 */
@file:JvmName("TagPickerKt")

package com.jalrafen.audiobible.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.dortefen.lcmbible.R

/**
 * Small secondary-coloured caption placed above each chip group.
 */
@Composable
fun SectionLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Selected chips get a close icon to show that tapping removes them, but the chip only forwards
 * the click and the caller decides what it does.
 */
@Composable
fun TagChip(tag: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(tag) },
        trailingIcon = if (selected) {
            { Icon(imageVector = Icons.Filled.Close, contentDescription = null) }
        } else null
    )
}

/**
 * Both chip lists keep the order of allTags, so a tag in selectedTags that is missing from allTags
 * is not shown anywhere.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TagPickerRow(
    selectedTags: Set<String>,
    allTags: ArrayList<String>,
    onTagRemoved: (String) -> Unit,
    onTagAdded: (String) -> Unit,
    modifier: Modifier = Modifier,
    onInteraction: () -> Unit,
    collapsed: Boolean = false,
    onToggleCollapsed: (() -> Unit)? = null
) {
    // These flags and the draft text use rememberSaveable, so an open input and its typed text
    // survive configuration changes.
    var isAdding by rememberSaveable { mutableStateOf(false) }
    var newTagText by rememberSaveable { mutableStateOf("") }
    var showError by rememberSaveable { mutableStateOf(false) }
    var showAll by rememberSaveable { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Opening the inline input notifies the caller and focuses the field
    LaunchedEffect(isAdding) {
        // Keyed on isAdding, so the effect reruns only when the flag flips, and setting it back to
        // false does nothing here.
        if (isAdding) {
            onInteraction()
            focusRequester.requestFocus()
        }
    }

    // Both lists are recomputed only when a new selectedTags or allTags instance arrives.
    val selectedList = remember(selectedTags, allTags) { allTags.filter { it in selectedTags } }
    val unselectedList = remember(selectedTags, allTags) { allTags.filter { it !in selectedTags } }
    // For example, 12 unselected tags show 8 chips and set hasMore to true, while exactly 8 show
    // all of them and hasMore stays false.
    val displayedUnselected = remember(unselectedList) { unselectedList.take(8) }
    val hasMore = unselectedList.size > displayedUnselected.size

    // One lambda serves both the compact row and the end of the expanded grid, and it is hidden
    // while the input is open so the input cannot be opened twice.
    val newTagChip: @Composable () -> Unit = {
        if (!isAdding) {
            FilterChip(
                selected = false,
                onClick = { isAdding = true },
                label = { Text(stringResource(R.string.tag_picker_new_label)) },
                trailingIcon = { Icon(imageVector = Icons.Filled.Add, contentDescription = null) }
            )
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Collapsible section header
        if (onToggleCollapsed != null) {
            // The whole header row is the tap target for collapsing and expanding.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onToggleCollapsed),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count format is used only once at least one tag is selected, and the plain
                // header is shown otherwise.
                Text(
                    text = if (selectedList.isNotEmpty()) stringResource(R.string.tag_picker_section_header_count_format, selectedList.size) else stringResource(R.string.tag_picker_section_header),
                    style = MaterialTheme.typography.labelLarge
                )
                Icon(
                    imageVector = if (collapsed) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
                    contentDescription = if (collapsed) stringResource(R.string.tag_picker_section_expand_description) else stringResource(R.string.tag_picker_section_collapse_description)
                )
            }
        }

        // Without a toggle callback the collapsed argument is ignored and the body always shows.
        if (onToggleCollapsed == null || !collapsed) {
            // Selected tags
            if (selectedList.isNotEmpty()) {
                SectionLabel(stringResource(R.string.tag_picker_selected_label))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    selectedList.forEach { tag ->
                        TagChip(tag = tag, selected = true, onClick = { onTagRemoved(tag) })
                    }
                }
            }

            // Unselected tags
            SectionLabel(stringResource(R.string.tag_picker_available_label))
            // Compact mode shows at most the first eight unselected tags in a row that scrolls
            // sideways.
            if (!showAll) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    displayedUnselected.forEach { tag ->
                        TagChip(tag = tag, selected = false, onClick = { onTagAdded(tag) })
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (hasMore) {
                        // The overflow chip appears only when tags were cut off, and it reports an
                        // interaction before switching to the full grid.
                        FilterChip(
                            selected = false,
                            onClick = {
                                onInteraction()
                                showAll = true
                            },
                            label = { Icon(imageVector = Icons.Filled.MoreHoriz, contentDescription = null) }
                        )
                    }
                    newTagChip()
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Returns to compact mode without calling onInteraction.
                    TextButton(onClick = { showAll = false }) {
                        Icon(imageVector = Icons.Filled.ExpandLess, contentDescription = null)
                    }
                    // The grid is capped at 280dp and scrolls past that height, and the
                    // nested-scroll interop connection lets this scrolling cooperate with a
                    // View-based scrolling parent.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(max = 280.dp)
                            .nestedScroll(rememberNestedScrollInteropConnection())
                            .verticalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        unselectedList.forEach { tag ->
                            TagChip(tag = tag, selected = false, onClick = { onTagAdded(tag) })
                        }
                        newTagChip()
                    }
                }
            }

            // Inline input for a new tag
            if (isAdding) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Any edit clears a previous empty-name error straight away.
                    OutlinedTextField(
                        value = newTagText,
                        onValueChange = {
                            newTagText = it
                            showError = false
                        },
                        modifier = Modifier.weight(1f)
                            .focusRequester(focusRequester)
                            .onFocusChanged { if (it.isFocused) onInteraction() },
                        placeholder = { Text(stringResource(R.string.tag_picker_placeholder)) },
                        supportingText = if (showError) {
                            { Text(stringResource(R.string.tag_picker_error)) }
                        } else null,
                        isError = showError,
                        singleLine = true
                    )
                    // The text is trimmed first, so "  psalms " is passed on as "psalms".
                    TextButton(onClick = {
                        val name = newTagText.trim()
                        if (name.isEmpty()) {
                            // Blank or whitespace-only input keeps the field open and shows the
                            // error text.
                            showError = true
                        } else {
                            // The name is not checked against allTags or selectedTags here, so
                            // duplicate handling is up to the caller.
                            onTagAdded(name)
                            newTagText = ""
                            // Closing the input brings the "new tag" chip back.
                            isAdding = false
                        }
                    }) {
                        Icon(imageVector = Icons.Filled.Check, contentDescription = null)
                    }
                }
            }
        }
    }
}
