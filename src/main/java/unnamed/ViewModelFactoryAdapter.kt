package unnamed

import androidx.lifecycle.ViewModelProvider
import com.jalrafen.audiobible.activity.AdvancedSearchActivity
import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import com.jalrafen.audiobible.data.bible.Library

/** Factory producer for `by viewModels`: selector 1 builds AdvancedSearchViewModel for AdvancedSearchActivity. */
class ViewModelFactoryAdapter(private val owner: Any, private val kind: Int) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = when (kind) {
        1 -> { // search: AdvancedSearchActivity
            val activity = owner as AdvancedSearchActivity
            // History is kept per Bible.
            val bibleId = Library.getInstance()?.currentBible?.id ?: ""
            AdvancedSearchViewModel.Factory(bibleId, activity.searchPosition)
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
