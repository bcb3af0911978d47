package unnamed

import com.jalrafen.audiobible.compose.search.Entry
import com.jalrafen.audiobible.data.search.ResultMode
import com.jalrafen.audiobible.data.search.VerseScope

/** Entry update passed to AdvancedSearchViewModel.updateEntry: kind 2 sets the result mode, kind 3 the verse scope. */
class SearchResultUpdate(private val value: Any, private val kind: Int) : (Entry) -> Entry {
    override fun invoke(entry: Entry): Entry = when (kind) {
        2 -> entry.copy(mode = value as ResultMode) // search: ResultModeChange
        3 -> entry.copy(verseScope = value as VerseScope) // search: VerseScopeChange
        else -> entry
    }
}
