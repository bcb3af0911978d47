/*
 * Hosts the advanced search screen. It reads an optional starting position from the launch intent
 * and closes at once unless a bible is open. Otherwise it renders AdvancedSearchScreen with itself
 * as the argument. The view model comes from viewModels, so it is kept across configuration
 * changes, and its search state is saved on every pause.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.content.IntentCompat
import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.InsetsHelper
import org.dortefen.lcmbible.R
import unnamed.ViewModelFactoryAdapter

class AdvancedSearchActivity : BaseActivity() {

    /**
     * Stays null when the intent has no searchPosition extra. SearchRedirect forwards this value
     * to SearchActivity.
     */
    var searchPosition: BiblePosition? = null

    val viewModel: AdvancedSearchViewModel by viewModels(factoryProducer = ViewModelFactoryAdapter(this, 1))

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        screenName = "AdvancedSearch"

        searchPosition = IntentCompat.getParcelableExtra(
            intent, "searchPosition", BiblePosition::class.java
        )

        val library = Managers.get(Library::class.java)
        // Both a missing Library manager and a library with no current bible end the activity
        // before any content is set.
        if (library == null || library.currentBible == null) {
            // No opened bible means nothing to search against.
            finish()
            return
        }

        InsetsHelper.setSystemBarColor(window, getColor(R.color.app_bar_color))

        setContent {
            AdvancedSearchScreen(this@AdvancedSearchActivity)
        }
    }

    override fun onPause() {
        super.onPause()
        // This runs each time the screen leaves the foreground, not only when the activity is
        // destroyed.
        viewModel.saveSearchState()
    }
}
