package unnamed

import com.jalrafen.audiobible.compose.search.Entry

/** Entry update passed to AdvancedSearchViewModel.updateEntry: kind 3 flips the entry between collapsed and expanded. */
class EntryStatusUpdate(private val kind: Int) : (Entry) -> Entry {
    override fun invoke(entry: Entry): Entry = when (kind) {
        3 -> entry.copy(isCollapsed = !entry.isCollapsed) // search: EntryStatusAction
        else -> entry
    }
}
